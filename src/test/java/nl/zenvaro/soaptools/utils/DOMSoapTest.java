package nl.zenvaro.soaptools.utils;

import static org.junit.Assert.assertEquals;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * A dom4j document turned into a SOAP body and back.
 */
public class DOMSoapTest
{
   @Test
   public void convertsBodyAndDocument() throws Exception
   {
      Document lDocument = DocumentHelper.parseText("<ns1:add xmlns:ns1=\"http://calculator/\"><a>2</a><b>40</b></ns1:add>");
      assertEquals(lDocument.asXML(), DOMSoap.SOAP2DOM(DOMSoap.DOM2SOAP(lDocument)).asXML());
   }
}
