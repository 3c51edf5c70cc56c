package calculator;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Stand-in for a SOAP web service, which this project doesn't hold: a small calculator that
 * computes its answers from the request. Published document/literal, for example with
 * <code>javax.xml.ws.Endpoint.publish("http://localhost:8089/calculator", new Calculator())</code>,
 * its WSDL is served at <code>?wsdl</code> and the schema that WSDL imports at <code>?xsd=1</code>.
 */
@WebService
public class Calculator
{
   public int add(@WebParam(name = "a") int a, @WebParam(name = "b") int b)
   {
      return a + b;
   }

   /**
    * Answers a SOAP fault when b is 0.
    */
   public int divide(@WebParam(name = "a") int a, @WebParam(name = "b") int b)
   {
      return a / b;
   }
}
