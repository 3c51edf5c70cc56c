package nl.zenvaro.soaptools.utils;

public class DOMSoap {

    public DOMSoap() {
        super();
    }

    public static org.dom4j.Document SOAP2DOM(javax.xml.soap.SOAPBody msg) {
        return null;
    }

    public static javax.xml.soap.SOAPBody DOM2SOAP(org.dom4j.Document doc) {
        return null;
    }
}
