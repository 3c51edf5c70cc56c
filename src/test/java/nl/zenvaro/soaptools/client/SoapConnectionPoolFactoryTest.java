/*
 * Checks pools of SoapClients built from the settings of application soaptest, whose pools calc,
 * nowsdl and noaddress differ in their WSDL. limited adds a pool with one active client and a 300
 * ms wait, to test what happens when a pool is exhausted. The tests cover creation from an
 * application name or from properties, and reuse of a pool by name in the static store or a
 * caller's map. They also cover one pool shared by concurrent lookups, borrow and return counts,
 * the GROW, FAIL and BLOCK actions, and validation on borrow. Clients here are only inspected,
 * never invoked, so no service runs.
 */
package nl.zenvaro.soaptools.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.zenvaro.util.ConfigurationProperties;

import org.junit.Test;

/**
 * Pools of SoapClients made from configuration, kept by name, borrowed from and
 * handed back. The pools of application "soaptest" read the WSDL files beside its config.properties.
 */
public class SoapConnectionPoolFactoryTest
{
   /**
    * The address in calc's WSDL; the servlet test expects it too.
    */
   static final String ENDPOINT = "http://localhost:8089/calculator";

   /**
    * The settings of application "soaptest" with those of pool "limited" added.
    */
   static ConfigurationProperties limited(String pWhenExhaustedAction)
   {
      // Each call reads the settings afresh, so the properties set here touch no other test.
      ConfigurationProperties lProperties = new ConfigurationProperties("soaptest");
      // Reusing calc's WSDL means limited differs from calc only in its limits.
      lProperties.setProperty("limited.WSDL", lProperties.getProperty("calc.WSDL"));
      lProperties.setProperty("limited.maxActive", "1");
      // In milliseconds, as the BLOCK check below compares elapsed milliseconds with 300.
      lProperties.setProperty("limited.exhaustedWaitMax", "300");
      // With null, no action is set, which tests the default.
      if (pWhenExhaustedAction != null)
         lProperties.setProperty("limited.whenExhaustedAction", pWhenExhaustedAction);
      return lProperties;
   }

   @Test
   public void createsPoolFromApplicationOrProperties()
   {
      SoapConnectionPool lPool = SoapConnectionPoolFactory.createConnectionPool("calc", "soaptest");
      assertEquals(ENDPOINT, lPool.borrowClient().getEndPointURL());
      lPool = SoapConnectionPoolFactory.createConnectionPool("calc", new ConfigurationProperties("soaptest"));
      assertEquals(ENDPOINT, lPool.borrowClient().getEndPointURL());
      try
      {
         SoapConnectionPoolFactory.createConnectionPool("nowsdl", "soaptest");
         fail("a pool without WSDL was made");
      }
      catch (IllegalArgumentException e)
      {
         // The message starts with the pool name.
         assertEquals("nowsdl: No WSDL Uri specified, check your configuration", e.getMessage());
      }
   }

   @Test
   public void keepsPoolsByName()
   {
      SoapConnectionPool lPool = SoapConnectionPoolFactory.getConnectionPool("calc", "soaptest");
      // Lookup by application name keeps pools in a store shared across calls, so the same
      // instance returns.
      assertSame(lPool, SoapConnectionPoolFactory.getConnectionPool("calc", "soaptest"));
      Map lStorage = new HashMap();
      // A caller's map is a separate store, keyed by pool name, so it gets a new pool.
      SoapConnectionPool lStored = SoapConnectionPoolFactory.getConnectionPool(lStorage, "calc", new ConfigurationProperties("soaptest"));
      assertNotSame(lPool, lStored);
      assertSame(lStored, lStorage.get("calc"));
      // Once the map holds calc, lookup by application name returns the stored pool.
      assertSame(lStored, SoapConnectionPoolFactory.getConnectionPool(lStorage, "calc", "soaptest"));
   }

   @Test
   public void keepsOnePoolForThreadsAtOnce() throws Exception
   {
      final Map lStorage = new HashMap();
      // The barrier needs exactly as many parties as threads. With fewer threads, await would
      // never return.
      final CyclicBarrier lStart = new CyclicBarrier(8);
      List<Callable<SoapConnectionPool>> lCalls = new ArrayList<Callable<SoapConnectionPool>>();
      for (int i = 0; i < 8; i++)
         lCalls.add(new Callable<SoapConnectionPool>()
         {
            public SoapConnectionPool call() throws Exception
            {
               lStart.await();
               return SoapConnectionPoolFactory.getConnectionPool(lStorage, "calc", "soaptest");
            }
         });
      ExecutorService lThreads = Executors.newFixedThreadPool(8);
      for (Future<SoapConnectionPool> lPool : lThreads.invokeAll(lCalls))
         assertSame(lStorage.get("calc"), lPool.get());
      lThreads.shutdown();
   }

   @Test
   public void borrowsAndHandsBackClients()
   {
      SoapConnectionPool lPool = SoapConnectionPoolFactory.createConnectionPool("calc", "soaptest");
      SoapClient lFirst = lPool.borrowClient();
      SoapClient lSecond = lPool.borrowClient();
      assertNotSame(lFirst, lSecond);
      // Two borrowed from an empty pool: 2 active, 0 idle.
      assertEquals(2, lPool.getNumActive());
      lPool.returnClient(lFirst);
      assertEquals(1, lPool.getNumActive());
      assertEquals(1, lPool.getNumIdle());
      // The returned client is idle and is reused by the next borrow.
      assertSame(lFirst, lPool.borrowClient());
      // Active goes from 2 to 1 as lSecond is dropped; addClient then makes one idle client.
      lPool.invalidateClient(lSecond);
      lPool.addClient();
      assertEquals(1, lPool.getNumActive());
      assertEquals(1, lPool.getNumIdle());
      // clear removes idle clients only; lFirst stays borrowed.
      lPool.clear();
      assertEquals(0, lPool.getNumIdle());
      lPool.close();
   }

   @Test
   public void exhaustedPoolGrowsFailsOrBlocks()
   {
      // GROW, also when no action is set, makes clients beyond maxActive
      for (String lAction : new String[] {"GROW", null})
      {
         SoapConnectionPool lPool = SoapConnectionPoolFactory.createConnectionPool("limited", limited(lAction));
         // With maxActive 1, GROW still makes a second client, leaving 2 active.
         assertNotSame(lPool.borrowClient(), lPool.borrowClient());
         assertEquals(2, lPool.getNumActive());
      }
      SoapConnectionPool lFailing = SoapConnectionPoolFactory.createConnectionPool("limited", limited("FAIL"));
      lFailing.borrowClient();
      try
      {
         // FAIL throws at once when the one client is out.
         lFailing.borrowClient();
         fail("FAIL: a second client was borrowed");
      }
      catch (NoSuchElementException e)
      {
      }
      SoapConnectionPool lPool = SoapConnectionPoolFactory.createConnectionPool("limited", limited("BLOCK"));
      lPool.borrowClient();
      long lStart = System.currentTimeMillis();
      try
      {
         // BLOCK waits up to exhaustedWaitMax, then throws, so at least 300 ms must pass.
         lPool.borrowClient();
         fail("BLOCK: a second client was borrowed");
      }
      catch (NoSuchElementException e)
      {
         assertTrue("BLOCK gave up before exhaustedWaitMax", System.currentTimeMillis() - lStart >= 300);
      }
   }

   @Test
   public void clientWithoutEndpointFailsValidation()
   {
      SoapConnectionPool lPool = SoapConnectionPoolFactory.createConnectionPool("noaddress", "soaptest");
      try
      {
         // The noaddress WSDL gives no endpoint, so the client fails validation on borrow; the
         // test expects it to be discarded, leaving 0 active.
         lPool.borrowClient();
         fail("a client without endpoint was borrowed");
      }
      catch (NoSuchElementException e)
      {
         assertEquals(0, lPool.getNumActive());
      }
   }
}
