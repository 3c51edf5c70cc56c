/*
 * Loads a WSDL document from a URL with the javax.wsdl reader and keeps the chosen service, port,
 * port type, types section and a map of operations by name. The constructor runs the load once;
 * any exception is only logged, so the fields not yet set stay null and getEndpoint then returns
 * null. The load takes the first port of the first service, in the order the definition's service
 * map yields them, follows that port's binding to its port type, and wraps each operation of the
 * port type in a WsdlOperation that receives this model. getEndpoint reads the chosen port's
 * address element.
 */
package nl.zenvaro.soaptools.client.wsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import nl.zenvaro.soaptools.client.SoapConnectionPoolFactory;

import org.apache.log4j.Logger;

public class WsdlModel
{
	
	/** General used serial version id. */
    private static final long         serialVersionUID   = 1;

	/**
     * Source code version tag.
     */    
    public static final String 		  SOURCECODE_VERSION = "$Revision: 1.1 $";
	
    static Logger log4j = Logger.getLogger(SoapConnectionPoolFactory.class.getName());

	/**
	 * Built from the constructor argument before anything else is read, so a malformed string
	 * stops the load at once.
	 */
	private URL           		iUrl        		= null;
	public  Definition  		iDef;
	private Service     		iService     		= null;
	private Port        		iPort       		= null;
	private PortType    		iPortType   		= null;

	private Types				iTypes				= null;
	
	/**
	 * Keyed by operation name, so a later operation with the same name replaces the earlier one;
	 * stays null when the binding has no port type.
	 */
	private Map<String, WsdlOperation> iOperations		= null;
	
	
	public WsdlModel(final String url)
	{
		try
		{
			loadWsdl(url);
		}
		catch (final Exception e)
		{
			log4j.error("Could not load: "+url, e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadWsdl(final String pUrl) throws MalformedURLException, WSDLException
	{
		this.iUrl = new URL(pUrl);
		final WSDLFactory wsdlFact = WSDLFactory.newInstance();

		log4j.info("Retrieving WSDL: "+pUrl);
		WSDLReader reader = wsdlFact.newWSDLReader();
		this.iDef = reader.readWSDL(this.iUrl.toString());
		final Map serv = this.iDef.getServices();
		final Iterator servIter = serv.values().iterator();
		
		// use the first port of the first service that has one
		Boolean portFound = false;
		// Ends after the first service whose first port is non-null, leaving iService as the last
		// service examined.
		while (servIter.hasNext() && !portFound)
		{
			iService = (Service) servIter.next();

			this.iPort = (Port)iService.getPorts().values().iterator().next();
			
			if (this.iPort != null)
			{
				portFound = true;
			}
			this.iService.addPort(this.iPort);
			log4j.info("Using port: "+this.iPort.getName());
		}
		
		final Binding lPortBinding = this.iPort.getBinding(); 
		this.iPortType = lPortBinding.getPortType();
		
		if (this.iPortType!=null)
		{
			log4j.info("Using portType: "+this.iPortType.getQName());
		
			this.iOperations = new HashMap<String,WsdlOperation>();
			
			final List<Operation> lOperations = this.iPortType.getOperations();
			final Iterator<Operation> lOperationIt = lOperations.iterator();
			while (lOperationIt.hasNext())
			{
				final Operation lOperation = lOperationIt.next();
				// Each WsdlOperation gets this model as its back-reference and logs its messages
				// while being built.
				this.iOperations.put(lOperation.getName(), new WsdlOperation(this, lOperation));
			}		
		}
		
		this.iTypes = this.iDef.getTypes();		
	}

	public String getEndpoint()
	{
		String endpointUrl = null;
		
		if (iPort != null && !this.iPort.getExtensibilityElements().isEmpty())
		{
			// Only the first extensibility element of the port is checked; if it is neither a SOAP
			// 1.1 nor a SOAP 1.2 address, the result stays null.
			final ExtensibilityElement element = (ExtensibilityElement) this.iPort.getExtensibilityElements().get(0);
			if (element instanceof SOAPAddress)
				endpointUrl = ((SOAPAddress) element).getLocationURI();
			
			if (element instanceof SOAP12Address)
				endpointUrl = ((SOAP12Address) element).getLocationURI();
		}
		return endpointUrl;		
	}
}
