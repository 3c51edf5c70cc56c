/*
 * Converts between a SAAJ SOAP body and a dom4j document, wrapping any failure in
 * SoapClientException. SOAP2DOM reads the body's content, and DOM2SOAP fills a fresh message body
 * from an identity-transformed W3C copy.
 */
package nl.zenvaro.soaptools.utils;

import javax.xml.soap.MessageFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import nl.zenvaro.soaptools.client.SoapClientException;

import org.dom4j.io.DOMReader;
import org.dom4j.io.DocumentSource;

public class DOMSoap {

    public DOMSoap() {
        super();
    }

    public static org.dom4j.Document SOAP2DOM(javax.xml.soap.SOAPBody msg) {
        try {
            // The body must hold exactly one child element, which SAAJ detaches, so the caller's
            // body is left empty.
            return new DOMReader().read(msg.extractContentAsDocument());
        }
        catch (Exception e) {
            throw new SoapClientException(e);
        }
    }

    public static javax.xml.soap.SOAPBody DOM2SOAP(org.dom4j.Document doc) {
        try {
            // Each call builds a new message from the default factory.
            javax.xml.soap.SOAPBody body = MessageFactory.newInstance().createMessage().getSOAPBody();
            // Copied through a transformer: the namespace declarations that DOMWriter writes
            // lose their values in the SAAJ body.
            DOMResult result = new DOMResult();
            TransformerFactory.newInstance().newTransformer().transform(new DocumentSource(doc), result);
            // An empty DOMResult receives a new Document from the transformer, so the cast holds.
            body.addDocument((org.w3c.dom.Document) result.getNode());
            return body;
        }
        catch (Exception e) {
            throw new SoapClientException(e);
        }
    }
}
