/*
 * Wraps one WSDL operation for a WsdlModel, keeping its input and output and the messages they
 * reference. All of its work happens in the constructor: it stores those four objects, then logs
 * each part of the input message and then each part of the output message, giving the part key,
 * type name and element name.
 */
package nl.zenvaro.soaptools.client.wsdl;

import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import nl.zenvaro.soaptools.client.SoapConnectionPoolFactory;

import org.apache.log4j.Logger;

public class WsdlOperation
{
	
	/** General used serial version id. */
    private static final long         serialVersionUID   = 1;

	/**
     * Source code version tag.
     */    
    public static final String 		  SOURCECODE_VERSION = "$Revision: 1.1 $";
	
    static Logger log4j = Logger.getLogger(SoapConnectionPoolFactory.class.getName());

	/**
	 * Back-reference to the model that created this operation, set once in the constructor.
	 */
	WsdlModel                  iWsdlModel  		= null;
	
	Input                      iInput      		= null;
	Message                    iInputMessage	= null;
	Output                     iOutput     		= null;
	Message                    iOutputMessage	= null;
	
	public WsdlOperation(final WsdlModel pWsdlModel, final Operation pOperation)
	{
		this.iWsdlModel = pWsdlModel;

		log4j.info("Create operation: "+pOperation.getName());
		
		// Input and output are read first because the part loops below walk the messages they
		// reference.
		this.iInput = pOperation.getInput();
		this.iInputMessage = this.iInput.getMessage();
		this.iOutput = pOperation.getOutput();
		this.iOutputMessage = this.iOutput.getMessage();
		
		log4j.info("--Input message: "+this.iInputMessage.getQName());
		// The loop changes no state, so removing it affects only the log output.
		final Map<QName, Part> lInputParts = this.iInputMessage.getParts();
		final Iterator<Map.Entry<QName, Part>> lInputPartIt = lInputParts.entrySet().iterator();
		while (lInputPartIt.hasNext())
		{
			final Map.Entry<QName, Part> lPartEntry = lInputPartIt.next();
			log4j.info("----Part: "+lPartEntry.getKey());
			final Part lPart = lPartEntry.getValue();
			log4j.info("----Typename: "+lPart.getTypeName());
			log4j.info("----Elem name: "+lPart.getElementName());
		}
		
		log4j.info("--Output message: "+this.iOutputMessage.getQName());
		// Same logging as for the input, applied to the output message's parts.
		final Map<QName, Part> lOutputParts = this.iOutputMessage.getParts();
		final Iterator<Map.Entry<QName, Part>> lOutputPartIt = lOutputParts.entrySet().iterator();
		while (lOutputPartIt.hasNext())
		{
			final Map.Entry<QName, Part> lPartEntry = lOutputPartIt.next();
			log4j.info("----Part: "+lPartEntry.getKey());
			final Part lPart = lPartEntry.getValue();
			log4j.info("----Typename: "+lPart.getTypeName());
			log4j.info("----Elem name: "+lPart.getElementName());
		}
	}
}
