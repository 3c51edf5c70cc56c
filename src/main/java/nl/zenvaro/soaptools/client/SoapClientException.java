/*
 * Unchecked exception for SOAP client failures; its constructors pass an optional message and
 * cause straight to RuntimeException.
 */
package nl.zenvaro.soaptools.client;

public class SoapClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public final static String SOURCECODE_VERSION="$Revision: 1.1 $";
    
    public SoapClientException() {
        super();
    }
    
    public SoapClientException(String message, Throwable t) {
        super(message, t);
    }
    
    public SoapClientException(String message) {
        super(message);
    }
    
    /**
     * With only a cause, RuntimeException takes the cause's toString as the message when the cause
     * is non-null.
     */
    public SoapClientException(Throwable t) {
        super(t);
    }

}
