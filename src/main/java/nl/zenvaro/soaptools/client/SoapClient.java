/*
 * Sends SOAP requests for operations described by a WSDL document and returns the body of each
 * reply as a dom4j document. The constructor loads the WSDL through WsdlModel, takes its endpoint
 * and definition, and compiles the inline XML schemas into a validator. invoke then builds each
 * request envelope from the definition's namespaces and target namespace, optionally validates the
 * body, adds Basic authentication when both credentials are set, and posts the message to the
 * endpoint. Username, password and the validate flag are read on every invoke call, so they must
 * be set before the call they should affect. createEndPoint derives an endpoint address and a
 * validator from the definition's services and types by a separate route.
 */
package nl.zenvaro.soaptools.client;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.ws.Dispatch;

import nl.zenvaro.soaptools.client.wsdl.WsdlModel;
import nl.zenvaro.util.Base64;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

////////////////////////////////////////////////////////////////////////////////
/**
 * SoapClient defines a SOAP client based on a WSDL definition.
 */
public class SoapClient {

   /** serialVersionUID. */
   private static final long serialVersionUID = 1L;

   /** The sourcecode version. */
   public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";

   /**
    * The log facility.
    */
   static Logger log4j = Logger.getLogger (SoapConnectionPoolFactory.class.getName());

   // Init
   URL iUrl = null;
   /**
    * Parsed WSDL definition taken from the model; invoke reads its namespaces and target namespace
    * for every request, and createEndPoint reads its services and types.
    */
   Definition iDef = null;
   /**
    * Created once in the constructor and used by invoke to turn each DOM child of the parameter
    * document into a SOAPElement.
    */
   SOAPFactory sf = null;
   /**
    * Address every request is posted to, taken from the WSDL model at construction.
    */
   private String iEndPointUrl = null;
   private Dispatch <SOAPMessage> iDispatch = null;
   private Map <String, Boolean> iOperationLiteralInput = null;
   /**
    * Assigned only by createEndPoint, together with the validator built from it.
    */
   private Schema wsdlSchema = null;
   /**
    * Stays null when the constructor finds no inline schema in the WSDL types; invoke uses it only
    * when isValidate() is true.
    */
   private Validator wsdlValidator = null;

   private WsdlModel iWsdlModel = null;
   /**
    * Credentials for HTTP Basic authentication; invoke sends the header only when both this and
    * the password are non-null.
    */
   private String iUsername = null;
   private String iPassword = null;
   /**
    * When true, invoke checks the request body against wsdlValidator before sending and aborts
    * with SoapClientException on a schema error.
    */
   private boolean iValidate = false;

   public String getUsername() {
      return this.iUsername;
   }

   public void setUsername (String pUsername) {
      this.iUsername = pUsername;
   }

   public String getPassword() {
      return this.iPassword;
   }

   public void setPassword (String pPassword) {
      this.iPassword = pPassword;
   }

   public boolean isValidate() {
      return this.iValidate;
   }

   public void setValidate (boolean pValidate) {
      this.iValidate = pValidate;
   }

   ////////////////////////////////////////////////////////////////////////////
   /**
    * Constructor for SoapClient.
    * @param WSDLUrl The wsdl file to use.
    */
   public SoapClient(String WSDLUrl) {
      // Any failure while loading the WSDL or compiling the schemas is wrapped in
      // SoapClientException, so no partly initialised client is returned.
      try {
         //
         // Create the wsdl model
         this.iWsdlModel = new WsdlModel (WSDLUrl);

         //
         // Get the endpoint
         this.sf = SOAPFactory.newInstance();
         this.iEndPointUrl = this.iWsdlModel.getEndpoint();
         this.iDef = this.iWsdlModel.iDef;
         log4j.info("Endpoint: " + this.iEndPointUrl);

         //
         // Create the schema
         //
         SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
         Schema schema = null;
         List <Source> schemas = new ArrayList <Source>();
         // A WSDL without a types section yields an empty iterator, which leaves schema null and
         // builds no validator.
         Iterator <ExtensibilityElement> iter = (iDef.getTypes() == null ? new ArrayList <ExtensibilityElement>() : iDef.getTypes().getExtensibilityElements()).iterator();
         while (iter.hasNext()) {
            ExtensibilityElement el = iter.next();
            // Each inline schema is compiled after the schemas it imports.
            if (el instanceof javax.wsdl.extensions.schema.Schema) {
               javax.wsdl.extensions.schema.Schema wsdlSchema = (javax.wsdl.extensions.schema.Schema)el;

               // Imports are grouped by namespace; only the first import of each namespace is
               // compiled, and imports whose referenced schema did not resolve are skipped.
               if (wsdlSchema.getImports().size() > 0) {
                  java.util.Map<String,Vector<SchemaImport>> imps = wsdlSchema.getImports();
                  for (String key : imps.keySet()) {
                     java.util.Vector<SchemaImport> vect = imps.get(key);
                     SchemaImport imp = vect.get(0);
                     if (imp.getReferencedSchema() != null)
                        schemas.add(new DOMSource (imp.getReferencedSchema().getElement()));
                  }
               }
               schemas.add(new DOMSource (wsdlSchema.getElement()));

               // The list is never cleared between schema elements, so each newSchema call also
               // compiles the sources gathered from earlier elements. Only the schema built for
               // the last element is kept for the validator.
               schema = factory.newSchema(schemas.toArray(new Source[schemas.size()]));
               log4j.info("Schema: " + schema.toString());
            }
         }

         this.wsdlValidator = (schema == null ? null : schema.newValidator());
      }
      catch (Exception e) {
         throw new SoapClientException (e);
      }
   }



   ////////////////////////////////////////////////////////////////////////////
   /**
    * Invoke a SOAP message.
    * @param pOperation The operation name to invoke.
    * @param param The parameters for the operation.
    * @return The response XML.
    * @throws SoapClientException If this request fails.
    */
   public Document invoke (String pOperation, Document param) throws SoapClientException {
      // Every failure, including a returned SOAP fault, leaves this method as SoapClientException;
      // the fault exception thrown below is caught by the outer catch and wrapped once more.
      try {
         //
         // Invoke
         // First create the message
         //
         SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
         // A new connection is opened for each invocation.
         SOAPConnection conn = scf.createConnection();
         MessageFactory mf = MessageFactory.newInstance();
         SOAPMessage msg = mf.createMessage();
         SOAPPart sp = msg.getSOAPPart();
         SOAPEnvelope env = sp.getEnvelope();
         // Every prefixed WSDL namespace is declared on the envelope so that prefixed names copied
         // from the definition resolve in the request; the default namespace has an empty prefix
         // and is skipped.
         Map <String, String> defNames = this.iDef.getNamespaces();
         for (String key : defNames.keySet().toArray (new String [0])) {
            if (key != null && key.length() > 0)
               env.addNamespaceDeclaration (key, defNames.get (key));
         }
         env.setEncodingStyle ("http://schemas.xmlsoap.org/soap/encoding/");
         SOAPBody bd = env.getBody();
         Name operation = null;

         //
         // Operations of a "urn:" target namespace are added unqualified,
         // otherwise they are qualified with the target namespace
         //
         if (this.iDef.getTargetNamespace().startsWith("urn:")) {
        	 operation = env.createName(pOperation);
         }
         else {
        	 operation = env.createName(pOperation, "ns1", this.iDef.getTargetNamespace());
         }
                  
         // All parameters are appended beneath this operation element.
         SOAPElement be = bd.addChildElement(operation);   

         // Add the parameter(s)
         if (param != null) {               
            // The dom4j parameter document is converted to DOM because the SAAJ factory copies
            // from DOM elements.
            DOMWriter dw = new DOMWriter();
            org.w3c.dom.Document paramDoc = dw.write (param);
            Element paramElem = paramDoc.getDocumentElement();
            //
            // According to the spec we have to add a DOM-tree to the
            // message (see the WSDL 1.1 spec, appendix A)
            //
            NodeList paramList = paramElem.getChildNodes();
            // Only the children of the parameter root are copied, so the root acts as a wrapper
            // whose name never reaches the message; a root params holding symbol and date yields
            // the operation element holding symbol and date. An empty root adds nothing.
            if (paramList.getLength() > 0) {
                // Import all child document fragments 
                for (int i=0; i<paramList.getLength(); i++) {
                   if (paramList.item(i) instanceof Element) {
                      org.w3c.dom.Element node = (org.w3c.dom.Element)paramList.item(i);
                      SOAPElement nodeElem = sf.createElement(node);
                      be.addChildElement(nodeElem);
                   }
                   
                   else if (paramList.item(i) instanceof Text) {
                      // Text children, including whitespace between elements, become text nodes of
                      // the operation element.
                      Text nodeText = (Text)paramList.item(i);
                      be.addTextNode(nodeText.getNodeValue());
                   }
                   else {
                      // Any other child type, such as a comment or processing instruction, copies
                      // the whole parameter root instead, once for each such child.
                      SOAPElement nodeElem = sf.createElement(paramElem);
                      be.addChildElement(nodeElem);
                   }
                   
                }
            }
         }

         // saveChanges finalises the message content and MIME headers before the body is read for
         // validation and logging.
         msg.saveChanges();
         
         DOMReader dr = new DOMReader();
         
         if (isValidate()) {
	         // extractContentAsDocument detaches the body content, so the body stays empty until
	         // addDocument restores it after successful validation; on a schema error the request
	         // is never sent.
	         org.w3c.dom.Document request = msg.getSOAPBody().extractContentAsDocument();
	         System.out.println("before validation");
	         System.out.println(dr.read(request).asXML());
	         
	         try {
	
	         DOMResult result = new DOMResult();
	         DOMSource doms = new DOMSource(request);
	         // validate throws SAXException on the first schema error; the DOMResult receives the
	         // validated copy, which is only printed.
	         wsdlValidator.validate(doms, result);
	         // The validated request goes back into the body it was taken from.
	         msg.getSOAPBody().addDocument(request);
	         org.w3c.dom.Document resultdoc = (org.w3c.dom.Document) result.getNode();
	         System.out.println("after validation");
	         System.out.println(dr.read(resultdoc).asXML());
	
	         } catch (SAXException ex) {
	
	               System.out.println("message is not valid because ");
	               System.out.println(ex.getMessage());
	               throw new SoapClientException (ex);
	
	         	}
         }
         
         
         //
         // Call
         //
         log4j.info ("Invoking operation " + pOperation);
         if (log4j.isDebugEnabled())
            log4j.debug ("SOAP Message:\r\n" +
               dr.read (msg.getSOAPPart()));

         //
         // Add the authorization header
         //
         String username = getUsername();
         String password = getPassword(); 
         // Both values must be present; for example user and pw give the header value Basic
         // dXNlcjpwdw==, the Base64 form of user:pw. The header is added after validation and
         // debug logging.
         if ((username != null) && (password != null)) {
            String authorization = Base64.encodeString(username + ":" +password);
            msg.getMimeHeaders().addHeader("Authorization", "Basic " + authorization);
         }

         // Blocking call that posts the message to the WSDL endpoint and returns the reply
         // message.
         SOAPMessage rp = conn.call (msg, this.iEndPointUrl);
         conn.close();

         //
         // Check for fault
         //
         if (rp.getSOAPBody().getFault() != null) {
            // The fault is reported by its code and string joined with a period.
            SOAPFault lFault = rp.getSOAPBody().getFault();
            log4j.warn ("SOAP Fault returned: " + lFault.getFaultCode() + ". " + lFault.getFaultString());
            throw new SoapClientException (lFault.getFaultCode() + ". " + lFault.getFaultString());
         }

         //
         // Get the response
         //
         org.w3c.dom.Document response = rp.getSOAPBody().extractContentAsDocument();
         if (log4j.isDebugEnabled())
            log4j.debug ("SOAP Response:\r\n" +
               dr.read (response).asXML());
         // Each read builds a fresh dom4j document, so the logged copy and the returned one are
         // separate objects.
         return dr.read (response);
      }
      catch (Exception e) {
         throw new SoapClientException (e);
      }
   }



   
   ////////////////////////////////////////////////////////////////////////////
   /**
    * Create an endpoint.
    * @return the endpoint URL.
    */
   private String createEndPoint() {
            
      // Finds the first service's first port, reads its SOAP 1.1 or SOAP 1.2 address as the
      // result, and rebuilds wsdlSchema and wsdlValidator from the definition's types as a side
      // effect.
      Map serv = this.iDef.getServices();
      Iterator servIter = serv.values().iterator();
      Boolean portFound = false;
      Service service = null;
      Port port = null;
      PortType portType = null;
      String endpointUrl = null;
      Binding bind = null;
      Types lTypes = null;
      org.w3c.dom.Document wsdlSchemaDoc = null;
      Element wsdlSchemaRoot = null;
      DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuild = null;
      DOMImplementation impl = null;
      Attr nsAttr = null;
      Element schemaElement = null;

      //validate
      docFact.setNamespaceAware(false);
      // This factory is used only to obtain a DOM implementation for the new schema document.
      docFact.setValidating(true);
      docFact.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");

      // Stops at the first service whose first port is non-null; with no services the loop never
      // runs and the method returns null.
      while (servIter.hasNext() && !portFound)
      {
         service = (Service)servIter.next();

         port = (Port)service.getPorts().values().iterator().next();
         if (port != null)
         {
            portFound = true;
         }
         service.addPort(port);
      }

      if (portFound)
      {
         // Only the port's first extensibility element is examined; if it is neither a SOAP 1.1
         // nor a SOAP 1.2 address, the returned URL stays null.
         ExtensibilityElement element = (ExtensibilityElement) port.getExtensibilityElements().get(0);

         if (element instanceof SOAPAddress)
         {
            endpointUrl = ((SOAPAddress)element).getLocationURI();
         }
         if (element instanceof SOAP12Address)
         {
            endpointUrl = ((SOAP12Address)element).getLocationURI();
         }

         //Locate the schema definitions so that the validator can be built
         Types types = this.iDef.getTypes();

         if (types !=null)
         {
            List <ExtensibilityElement> etypes = types.getExtensibilityElements();
            Iterator <ExtensibilityElement> etypesIter = etypes.iterator();

            while (etypesIter.hasNext())
            {
               ExtensibilityElement etype = etypesIter.next();
               if (etype instanceof javax.wsdl.extensions.schema.Schema)
               {
                  javax.wsdl.extensions.schema.Schema stype = (javax.wsdl.extensions.schema.Schema) etype;
                  Element ntype = stype.getElement();
                  try
                  {
                     docBuild = docFact.newDocumentBuilder();
                     impl = docBuild.getDOMImplementation();
                     // A fresh document per inline schema; its placeholder root is replaced below
                     // by a deep copy of the WSDL schema element, so later edits do not touch the
                     // definition itself.
                     wsdlSchemaDoc = impl.createDocument("http://www.w3.org/2001/XMLSchema", "xsd:schema", null);

                     //Import the content of the wsdl schema into the new schema document
                     Node importedNode = wsdlSchemaDoc.importNode(ntype, true);
                     schemaElement = (Element) importedNode;
                     wsdlSchemaDoc.replaceChild(importedNode, wsdlSchemaDoc.getFirstChild());

                     // Each prefixed WSDL namespace is redeclared on the copied schema element,
                     // because inside the WSDL those declarations come from enclosing elements; if
                     // a prefix maps to the XML Schema namespace, e.g. xsd, the copy takes that
                     // prefix and the added imports become xsd:import.
                     Map <String, String> defNames = this.iDef.getNamespaces();
                     for (String key : defNames.keySet().toArray (new String [0])) {
                        System.out.println("ns: "+key+" - "+defNames.get(key));
                        String attrName = null;
                        if (key != null && key.length() != 0) {
                           attrName="xmlns:"+key;
                           nsAttr = wsdlSchemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", attrName);
                           nsAttr.setValue(defNames.get(key));
                           schemaElement.setAttributeNode(nsAttr);
                           if (nsAttr.getValue().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema"))
                              schemaElement.setPrefix(key);
                        } else {
                           attrName="xmlns";
                        }
                     }

                     //Add the envelope and encoding imports
                     Element envelopeImport = wsdlSchemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", schemaElement.getPrefix() +":import");
                     envelopeImport.setAttribute("namespace", "http://schemas.xmlsoap.org/soap/envelope/");
                     envelopeImport.setAttribute("schemaLocation", "http://schemas.xmlsoap.org/soap/envelope/");
                     schemaElement.insertBefore(envelopeImport, schemaElement.getFirstChild());

                     Element encodingImport = wsdlSchemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", schemaElement.getPrefix() +":import");
                     encodingImport.setAttribute("namespace", "http://schemas.xmlsoap.org/soap/encoding/");
                     encodingImport.setAttribute("schemaLocation", "http://schemas.xmlsoap.org/soap/encoding/");
                     schemaElement.insertBefore(encodingImport, envelopeImport);
                  }
                  catch (ParserConfigurationException e)
                  {
                     System.out.println(e);
                  }

                  DOMReader dr = new DOMReader();
                  System.out.println(dr.read(wsdlSchemaDoc).asXML());

                  SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                  try
                  {
                     Source wsdlValidSource[] = {new DOMSource(schemaElement)};
                     factory.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
                     // Each inline schema is compiled on its own and overwrites the previous
                     // result, so the last schema element determines the validator.
                     this.wsdlSchema = factory.newSchema(wsdlValidSource);
                     this.wsdlValidator = this.wsdlSchema.newValidator();

                  } catch (SAXException e)
                  {e.printStackTrace();}

               }
            }
         } else {
            //no types defined, so just use the envelope and encoding schemas
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            try {
               // Without a types section the validator covers only the envelope and encoding
               // schemas, loaded from their namespace addresses.
               Source wsdlValidSource[] = {new StreamSource("http://schemas.xmlsoap.org/soap/envelope/"),
                                           new StreamSource("http://schemas.xmlsoap.org/soap/encoding/")};
               this.wsdlSchema = factory.newSchema(wsdlValidSource);
               this.wsdlValidator = this.wsdlSchema.newValidator();

            } catch (SAXException e) {e.printStackTrace();}
         }
      }
      return endpointUrl;
   }

   /**
    * Returns the address read from the WSDL model in the constructor, not a value computed by
    * createEndPoint.
    */
   public String getEndPointURL() {
      return this.iEndPointUrl;
   }

}
