/*
 * Runs an embedded Jetty server on a free loopback port with one servlet. The servlet looks up a
 * pool through SoapConnectionPoolFactoryServletUtils by the path after /pool/, for application
 * soaptest, borrows a client, writes its endpoint and returns it. The test checks that the pool is
 * kept as a servlet-context attribute named by the class name, a dot and the pool name. It also
 * checks that the same pool is reused across requests, can be looked up by context, has no active
 * client afterwards, and that a pool without WSDL gives HTTP 500 and stores nothing.
 */
package nl.zenvaro.soaptools.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Pools kept in the servlet context of a web application running in Jetty.
 */
public class SoapConnectionPoolFactoryServletUtilsTest
{
   /**
    * Answers with the endpoint of a client borrowed from the pool named by the request's path.
    */
   public static class EndpointServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
      {
         // For /pool/calc the path info is "/calc"; substring(1) drops the slash to give the pool
         // name.
         SoapConnectionPool lPool = (SoapConnectionPool) SoapConnectionPoolFactoryServletUtils.getConnectionPool(pRequest, pRequest.getPathInfo().substring(1), "soaptest");
         SoapClient lClient = lPool.borrowClient();
         pResponse.getWriter().print(lClient.getEndPointURL());
         // The check that no client is active at the end relies on this return.
         lPool.returnClient(lClient);
      }
   }

   static String get(URL pUrl) throws IOException
   {
      HttpURLConnection lConnection = (HttpURLConnection) pUrl.openConnection();
      // getResponseCode sends the request; on an error status getInputStream throws, so the code
      // is reported instead.
      if (lConnection.getResponseCode() != 200)
         return "HTTP " + lConnection.getResponseCode();
      return new String(lConnection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
   }

   @Test
   public void keepsPoolsInServletContext() throws Exception
   {
      Server lServer = new Server();
      // No port is set, so Jetty binds a free one; getLocalPort gives it only after start.
      ServerConnector lConnector = new ServerConnector(lServer);
      lConnector.setHost("127.0.0.1");
      lServer.addConnector(lConnector);
      ServletContextHandler lHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
      lHandler.addServlet(new ServletHolder(new EndpointServlet()), "/pool/*");
      lServer.setHandler(lHandler);
      lServer.start();
      try
      {
         String lBase = "http://127.0.0.1:" + lConnector.getLocalPort() + "/pool/";
         ServletContext lContext = lHandler.getServletContext();
         String lAttribute = SoapConnectionPoolFactoryServletUtils.class.getName() + ".calc";
         assertEquals(SoapConnectionPoolFactoryTest.ENDPOINT, get(new URL(lBase + "calc")));
         // The first request made and stored the pool; the second must find this same object.
         Object lPool = lContext.getAttribute(lAttribute);
         assertEquals(SoapConnectionPoolFactoryTest.ENDPOINT, get(new URL(lBase + "calc")));
         assertSame(lPool, lContext.getAttribute(lAttribute));
         assertSame(lPool, SoapConnectionPoolFactoryServletUtils.getConnectionPool(lContext, "calc"));
         assertEquals(0, ((SoapConnectionPool) lPool).getNumActive());
         // Making the nowsdl pool fails inside the servlet, which Jetty answers with 500.
         assertEquals("HTTP 500", get(new URL(lBase + "nowsdl")));
         // A failed creation leaves no attribute, so a later request tries again.
         assertNull(lContext.getAttribute(SoapConnectionPoolFactoryServletUtils.class.getName() + ".nowsdl"));
      }
      finally
      {
         lServer.stop();
      }
   }
}
