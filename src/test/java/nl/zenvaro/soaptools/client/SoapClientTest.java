/*
 * Runs the calculator web service on a loopback port the OS picks, and checks SoapClient against
 * it. publish starts a JDK HttpServer and binds the service into its /calculator context. A filter
 * on that context records the Authorization header of each POST in cAuthorizations, which every
 * test shares. Tests build clients from the served WSDL, or from temporary copies of a resource
 * WSDL pointed at the live address, then call add and divide. They check sums, faults, validation
 * and Basic authentication, reading only the last recorded header or comparing list sizes taken
 * before and after a call.
 */
package nl.zenvaro.soaptools.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.ws.Endpoint;

import calculator.Calculator;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import nl.zenvaro.soaptools.client.wsdl.WsdlModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SoapClient against the stand-in calculator service on a free localhost port.
 * The Authorization header of every SOAP request that reaches the service is recorded.
 */
public class SoapClientTest
{
   /**
    * Created once per class in publish and stopped in stop.
    */
   static HttpServer cServer;
   /**
    * Set only after the server has started, because the port is known only then.
    */
   static String cAddress;
   /**
    * Holds one entry per SOAP POST, in arrival order; a request without the header adds null.
    */
   static final List<String> cAuthorizations = new ArrayList<String>();

   @BeforeClass
   public static void publish() throws IOException
   {
      // Port 0 lets the OS choose a free port; a backlog of 0 takes the system default.
      cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      HttpContext lContext = cServer.createContext("/calculator");
      lContext.getFilters().add(new Filter()
      {
         public void doFilter(HttpExchange pExchange, Chain pChain) throws IOException
         {
            // WSDL and schema fetches are GETs and are skipped, so the list size counts SOAP calls
            // only.
            if (pExchange.getRequestMethod().equals("POST"))
               cAuthorizations.add(pExchange.getRequestHeaders().getFirst("Authorization"));
            // Without passing the exchange on, the service would never answer.
            pChain.doFilter(pExchange);
         }

         public String description()
         {
            return "records Authorization headers";
         }
      });
      // Publishing into the existing context, rather than to an address, puts the service behind
      // the filter.
      Endpoint.create(new Calculator()).publish(lContext);
      cServer.start();
      cAddress = "http://127.0.0.1:" + cServer.getAddress().getPort() + "/calculator";
   }

   @AfterClass
   public static void stop()
   {
      cServer.stop(0);
   }

   static Document params(String pA, String pB) throws Exception
   {
      // The values go into the XML unescaped, so they must not hold markup characters.
      return DocumentHelper.parseText("<p><a>" + pA + "</a><b>" + pB + "</b></p>");
   }

   static String sum(SoapClient pClient, String pA, String pB) throws Exception
   {
      // Returns null when the response root has no return child.
      return pClient.invoke("add", params(pA, pB)).getRootElement().elementText("return");
   }

   /**
    * soaptest/calculator.wsdl, which declares the add element in its own schema, addressed to the
    * test service, with the parts matching pRemoved, if given, left out.
    * @return The URL of a temporary file that holds it.
    */
   static String calculatorWsdl(String pRemoved) throws IOException
   {
      // The path is relative to the working directory, so tests must run from the project root.
      String lText = Files.readString(Paths.get("src/test/resources/soaptest/calculator.wsdl"));
      Path lFile = Files.createTempFile("calculator", ".wsdl");
      lFile.toFile().deleteOnExit();
      // The resource names the fixed default address; it is replaced so calls reach this server.
      lText = lText.replace("http://localhost:8089/calculator", cAddress);
      // pRemoved is a regular expression. In the callers, (?s) lets . span lines, and the greedy
      // .* removes everything from the first opening tag to the last closing one.
      Files.writeString(lFile, pRemoved == null ? lText : lText.replaceAll(pRemoved, ""));
      return lFile.toUri().toString();
   }

   @Test
   public void loadsWsdl() throws Exception
   {
      // The JAX-WS runtime writes the published address into the WSDL it serves.
      assertEquals(cAddress, new SoapClient(cAddress + "?wsdl").getEndPointURL());
      assertEquals(cAddress, new WsdlModel(cAddress + "?wsdl").getEndpoint());
      // The model gives null for an unreadable WSDL, but the client constructor throws.
      assertNull(new WsdlModel("file:nowhere.wsdl").getEndpoint());
      try
      {
         new SoapClient("file:nowhere.wsdl");
         fail("a client was made without WSDL");
      }
      catch (SoapClientException e)
      {
      }
      // a WSDL whose types hold no schema, or that has no types
      assertEquals("42", sum(new SoapClient(calculatorWsdl("(?s)<xsd:schema.*</xsd:schema>")), "2", "40"));
      // Both calls still sum to 42, so invoking needs no schema in the WSDL.
      assertEquals("42", sum(new SoapClient(calculatorWsdl("(?s)<types>.*</types>")), "2", "40"));
   }

   @Test
   public void invokesOperation() throws Exception
   {
      SoapClient lClient = new SoapClient(cAddress + "?wsdl");
      assertEquals("42", sum(lClient, "2", "40"));
      // Whitespace text between elements must not spoil the request.
      Document lIndented = DocumentHelper.parseText("<p>\n   <a>2</a>\n   <b>40</b>\n</p>");
      assertEquals("42", lClient.invoke("add", lIndented).getRootElement().elementText("return"));
      try
      {
         lClient.invoke("divide", params("1", "0"));
         fail("a fault was not thrown");
      }
      catch (SoapClientException e)
      {
         // Calculator.divide raises ArithmeticException for b = 0, and the message must carry the
         // fault's code and string.
         assertTrue(e.getMessage(), e.getMessage().contains("Server. / by zero"));
      }
   }

   @Test
   public void validatesRequest() throws Exception
   {
      // This stays set on the root logger for every later test in the JVM.
      Logger.getRootLogger().setLevel(Level.DEBUG);
      SoapClient lClient = new SoapClient(cAddress + "?wsdl");
      lClient.setValidate(true);
      assertEquals("5", sum(lClient, "2", "3"));
      // An unchanged count in the catch shows the invalid request never reached the server.
      int lRequests = cAuthorizations.size();
      try
      {
         sum(lClient, "x", "3");
         fail("an invalid request was sent");
      }
      catch (SoapClientException e)
      {
         assertEquals(lRequests, cAuthorizations.size());
      }
      // the add element declared in the WSDL's own schema
      lClient = new SoapClient(calculatorWsdl(null));
      lClient.setValidate(true);
      assertEquals("5", sum(lClient, "2", "3"));
   }

   @Test
   public void sendsBasicAuthentication() throws Exception
   {
      SoapClient lClient = new SoapClient(cAddress + "?wsdl");
      lClient.setUsername("user");
      lClient.setPassword("sécret");
      sum(lClient, "1", "1");
      // The header value must be Base64 of the UTF-8 bytes of "user:sécret", so the non-ASCII é
      // must be encoded as UTF-8.
      String lExpected = "Basic " + Base64.getEncoder().encodeToString("user:sécret".getBytes(StandardCharsets.UTF_8));
      assertEquals(lExpected, cAuthorizations.get(cAuthorizations.size() - 1));
      // With no password, the client must send no Authorization header, which getFirst records as
      // null.
      lClient.setPassword(null);
      sum(lClient, "1", "1");
      assertNull(cAuthorizations.get(cAuthorizations.size() - 1));
   }
}
