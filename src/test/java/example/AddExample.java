package example;

import javax.xml.ws.Endpoint;

import calculator.Calculator;
import nl.zenvaro.soaptools.client.SoapClient;
import nl.zenvaro.soaptools.client.SoapConnectionPool;
import nl.zenvaro.soaptools.client.SoapConnectionPoolFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The README's example: publishes the stand-in calculator service on localhost, gets the pool
 * "calculator" of application "example" (example/config.properties), and adds the two numbers given
 * on the command line.
 */
public class AddExample
{
   public static void main(String[] pArgs) throws Exception
   {
      Endpoint lEndpoint = Endpoint.publish("http://localhost:8089/calculator", new Calculator());
      try
      {
         SoapConnectionPool lPool = SoapConnectionPoolFactory.getConnectionPool("calculator", "example");
         SoapClient lClient = lPool.borrowClient();
         try
         {
            Document lRequest = DocumentHelper.createDocument();
            Element lParams = lRequest.addElement("add");
            lParams.addElement("a").setText(pArgs[0]);
            lParams.addElement("b").setText(pArgs[1]);
            System.out.println(lClient.invoke("add", lRequest).asXML());
         }
         finally
         {
            lPool.returnClient(lClient);
         }
         lPool.close();
      }
      finally
      {
         lEndpoint.stop();
      }
   }
}
