package nl.zenvaro.soaptools.client;

import java.util.HashMap;
import java.util.Map;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.pool.PoolableObjectFactory;
import nl.zenvaro.util.pool.StackObjectPool;

import org.apache.log4j.Logger;

/**
 * This factory makes SoapClients.
 * An SoapConnectionPool class encapsulates a SoapConnectionPoolFactory instance in a pool and
 * serves requests for Soap objects to callers.
 * setWSDL specifies the WSDL address.
 */
public class SoapConnectionPoolFactory implements PoolableObjectFactory
{
   private static final long serialVersionUID = 1L;

   public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

   static Logger log4j = Logger.getLogger(SoapConnectionPoolFactory.class.getName());

   /**
    * The descriptive name for the pool to be used for logging purposes
    * and to read configuration information for.
    */
   public String getPoolname()
   {
      return iPoolname;
   }

   /**
    * The descriptive name for the pool to be used for logging purposes
    * and to read configuration information for.
    */
   protected void setPoolname(String value)
   {
      iPoolname = value;
      if (log4j.isDebugEnabled())
         log4j.debug("Poolname=" + getPoolname());
   }

   /**
    * The descriptive name for the pool to be used for logging purposes
    * and to read configuration information for.
    */
   private String iPoolname = null;

   /**
    * The pool name followed by ": ", or an empty string when there is no pool name.
    */
   public String getPoolnameDescription()
   {
      return (getPoolname() == null ? "" : getPoolname() + ": ");
   }

   /**
    * WSDL to use for obtaining endpoint & function connection.
    */
   private String iWSDL = null;

   /**
    * WSDL to use for obtaining endpoint & function connection.
    */
   public String getWSDL()
   {
      return iWSDL;
   }

   /**
    * WSDL to use for obtaining endpoint & function connection.
    */
   public void setWSDL(String value)
   {
      iWSDL = value;
      if (log4j.isDebugEnabled())
         log4j.debug("WSDL=" + getWSDL());
   }


   /**
    * Create a new instance using the default values.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param applicationname      Read the configuration from this application. If null then the application will be determined automatically if possible.
    */
   public SoapConnectionPoolFactory(String poolname, String applicationname)
   {
      // A null applicationname uses ConfigurationProperties.get(); otherwise the configuration is
      // loaded for the named application.
      this(poolname, applicationname == null ? ConfigurationProperties.get() : new ConfigurationProperties(applicationname));
   }

   /**
    * Create a new instance using the default values.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param configurationProperties
    *                             Get configuration from this application configuration.
    */
   public SoapConnectionPoolFactory(String poolname, ConfigurationProperties configurationProperties)
   {
      setPoolname(poolname);

      // The key is the pool name plus ".WSDL", e.g. pool "orders" reads "orders.WSDL"; without a
      // pool name the key is just "WSDL". setWSDL is bypassed here, so this value is not logged.
      iWSDL = configurationProperties.get2(SoapConnectionPoolFactory.class.getName(), (iPoolname == null ? "" : iPoolname + ".") + "WSDL");
      // Failing here means no pool is built at all, e.g. with the message "orders: No WSDL Uri
      // specified, check your configuration".
      if (iWSDL == null)
         throw new IllegalArgumentException(getPoolnameDescription() + "No WSDL Uri specified, check your configuration");
   }

   /**
    * Reinitializes an instance to be returned by the pool.
    */
   public void activateObject(Object obj)
   {
   }

   /* destroys an instance no longer needed by the pool. */
   public void destroyObject(Object obj)
   {
   }

   /* creates and initializes a new instance for the pool. */
   public Object makeObject()
   {
      // Every pooled client loads and parses the WSDL on its own; a failure is thrown as
      // SoapClientException.
      SoapClient lClient = new SoapClient(getWSDL());

      return lClient;
   }

   /* uninitialize an instance to be returned to the idle object pool. */
   public void passivateObject(Object obj)
   {
   }

   /* ensures that the instance is safe to be returned by the pool. */
   public boolean validateObject(Object obj)
   {
      // An object that is not a SoapClient makes the cast throw ClassCastException instead of
      // returning false. A client counts as valid as long as its WSDL model reports an endpoint.
      SoapClient lClient = (SoapClient) obj;
      if (lClient.getEndPointURL() != null)
         return true;
      else
         return false;
   }

   /**
    * This method creates a SoapConnectionPool object with the default SoapConnectionPoolFactory instance.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param applicationname      Read the configuration from this application. If null then the application will be determined automatically if possible.
    */
   public static SoapConnectionPool createConnectionPool(String poolname, String applicationname)
   {
      // The factory is built first, so a missing WSDL setting throws before any pool setting is
      // read. The factory and the pool settings each resolve their own ConfigurationProperties
      // from applicationname.
      return createConnectionPool(poolname, applicationname, new SoapConnectionPoolFactory(poolname, applicationname));
   }

   /**
    * This method creates a SoapConnectionPool object with the default SoapConnectionPoolFactory instance.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param configurationProperties
    *                             Read the configuration from this object.
    */
   public static SoapConnectionPool createConnectionPool(String poolname, ConfigurationProperties configurationProperties)
   {
      return createConnectionPool(poolname, configurationProperties, new SoapConnectionPoolFactory(poolname, configurationProperties));
   }

   /**
    * This method creates a SoapConnectionPool object with the given SoapConnectionPoolFactory implementation instance.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param applicationname      Read the configuration from this application. If null then the application will be determined automatically if possible.
    */
   public static SoapConnectionPool createConnectionPool(String poolname, String applicationname, SoapConnectionPoolFactory soapConnectionPoolFactory)
   {
      return createConnectionPool(poolname, applicationname == null ? ConfigurationProperties.get() : new ConfigurationProperties(applicationname), soapConnectionPoolFactory);
   }


   /**
    * This method creates a SoapConnectionPool object with the given SoapConnectionPoolFactory implementation instance.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param configurationProperties
    *                             Read the configuration from this object.
    */
   public static SoapConnectionPool createConnectionPool(String poolname, ConfigurationProperties configurationProperties, SoapConnectionPoolFactory soapConnectionPoolFactory)
   {
      //-- Determine base property settings
      String lKey = null;
      //--- Determine maxActive setting
      lKey = "maxActive";
      // Each setting is read under the pool-name prefix, e.g. "orders.maxActive", with -1 passed
      // to parseInt as the default. The last argument, e.g. "orders: maxActive", labels the value
      // in the log.
      int lMaxActive = ConfigurationProperties.parseInt(configurationProperties.get2(SoapConnectionPoolFactory.class, (poolname == null ? "" : poolname + ".") + lKey), -1, log4j, (poolname == null ? "" : poolname) + ": " + lKey);
      //--- Determine maxIdle setting
      lKey = "maxIdle";
      int lMaxIdle = ConfigurationProperties.parseInt(configurationProperties.get2(SoapConnectionPoolFactory.class, (poolname == null ? "" : poolname + ".") + lKey), -1, log4j, (poolname == null ? "" : poolname) + ": " + lKey);
      //--- Determine exhaustedWaitMax setting
      lKey = "exhaustedWaitMax";
      int lExhaustedWaitMax = ConfigurationProperties.parseInt(configurationProperties.get2(SoapConnectionPoolFactory.class, (poolname == null ? "" : poolname + ".") + lKey), -1, log4j, (poolname == null ? "" : poolname) + ": " + lKey);
      //--- Determine whenExhaustedAction setting
      byte lWhenExhaustedAction = StackObjectPool.WHEN_EXHAUSTED_GROW;
      lKey = "whenExhaustedAction";
      String lWhenExhaustedActionDescription = configurationProperties.get2(SoapConnectionPoolFactory.class, (poolname == null ? "" : poolname + ".") + lKey);
      // An absent setting falls back to "GROW". "BLOCK", in any case, blocks and "FAIL" fails. Every
      // other value, including "GROW" and unknown text, leaves the action at grow.
      if (lWhenExhaustedActionDescription == null)
         lWhenExhaustedActionDescription = "GROW";
      if (lWhenExhaustedActionDescription.equalsIgnoreCase("BLOCK"))
         lWhenExhaustedAction = StackObjectPool.WHEN_EXHAUSTED_BLOCK;
      else if (lWhenExhaustedActionDescription.equalsIgnoreCase("FAIL"))
         lWhenExhaustedAction = StackObjectPool.WHEN_EXHAUSTED_FAIL;
      if (log4j.isDebugEnabled())
         log4j.debug((poolname == null ? "" : poolname) + ": " + lKey + " = " + lWhenExhaustedActionDescription);

      StackObjectPool lObjectPool = new StackObjectPool(soapConnectionPoolFactory);
      lObjectPool.setMaxActive(lMaxActive);
      lObjectPool.setMaxIdle(lMaxIdle);
      //--- When getting connections from the pool always test if they are valid
      lObjectPool.setTestOnBorrow(true);
      lObjectPool.setWhenExhaustedAction(lWhenExhaustedAction);
      // exhaustedWaitMax becomes the pool's maximum wait, so -1 is used when it is not configured.
      lObjectPool.setMaxWait(lExhaustedWaitMax);

      // Wrapped so that callers get the typed borrowClient and returnClient methods.
      return new SoapConnectionPoolWrapper(lObjectPool);
   }

   /**
    * This method creates a SoapConnectionPool object with the default SoapConnectionPoolFactory instance and pool etiquette from the config.properties/ConfigurationManager.
    * @param poolname The name to identify this pool. The parameters needed for this poolname in the config.properties file should start with this name.
    */
   public static SoapConnectionPool createConnectionPool(String poolname)
   {
      // The cast selects the applicationname overload; a bare null would be ambiguous with the
      // ConfigurationProperties overload.
      return createConnectionPool(poolname, (String) null);
   }

   /**
    * This method retrieves the given SoapConnectionPool object from the storage. If not found a new SoapConnectionPool object is created,
    * entered in the storage and returned.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param storage              All connection pools are also registered in this map.
    * @param applicationname      Read the configuration from this application. If null then the application will be determined automatically if possible.
    */
   public static synchronized SoapConnectionPool getConnectionPool(Map storage, String poolname, String applicationname)
   {
      // A pool found in storage is returned as it is. applicationname only matters when the pool
      // is first created, and later calls under the same name get the first configuration.
      SoapConnectionPool lObjectPool = (SoapConnectionPool) storage.get(poolname);
      if (lObjectPool != null)
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": SoapConnectionPool found");
      }
      else
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": Creating new SoapConnectionPool");
         lObjectPool = createConnectionPool(poolname, applicationname);
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": SoapConnectionPool created");
         // The map is keyed by the raw pool name. A null name is stored under the null key, which
         // HashMap accepts but other Map implementations may reject.
         storage.put(poolname, lObjectPool);
      }

      if (log4j.isDebugEnabled())
         log4j.debug((poolname == null ? "" : poolname) + ": Using SoapConnectionPool " + lObjectPool.hashCode());

      return lObjectPool;
   }


   /**
    * This method retrieves the given SoapConnectionPool object from the storage. If not found a new SoapConnectionPool object is created,
    * entered in the storage and returned.
    * @param poolname             The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param storage              All connection pools are also registered in this map.
    * @param configurationProperties
    *                             Get the configuration from this object.
    */
   public static synchronized SoapConnectionPool getConnectionPool(Map storage, String poolname, ConfigurationProperties configurationProperties)
   {
      // As with the applicationname variant, configurationProperties is only read when no pool is
      // stored under poolname yet.
      SoapConnectionPool lObjectPool = (SoapConnectionPool) storage.get(poolname);
      if (lObjectPool != null)
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": SoapConnectionPool found");
      }
      else
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": Creating new SoapConnectionPool");
         lObjectPool = createConnectionPool(poolname, configurationProperties);
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": SoapConnectionPool created");
         storage.put(poolname, lObjectPool);
      }

      if (log4j.isDebugEnabled())
         log4j.debug((poolname == null ? "" : poolname) + ": Using SoapConnectionPool " + lObjectPool.hashCode());

      return lObjectPool;
   }

   /**
    * This method retrieves the given SoapConnectionPool object from the storage. If not found a new SoapConnectionPool object is created with the given
    * poolname, entered in the storage and returned.
    * @param poolname The name to identify this pool. The parameters needed for this poolname in the config.properties file should start with this name.
    * @param storage  All connection pools are also registered in this map.
    */
   public static SoapConnectionPool getConnectionPool(Map storage, String poolname)
   {
      // The cast selects the applicationname overload; a bare null would match both three-argument
      // Map forms.
      return getConnectionPool(storage, poolname, (String) null);
   }


   /**
    * This method retrieves the given SoapConnectionPool object from cSoapConnectionPools.
    * If not found a new SoapConnectionPool object is created and entered in cSoapConnectionPools.
    * @param poolname                The descriptive name for the pool to be used for logging purposes and to read configuration information for.
    * @param applicationname      Read the configuration from this application. If null then the application will be determined automatically if possible.
    */
   public static SoapConnectionPool getConnectionPool(String poolname, String applicationname)
   {
      return getConnectionPool(cSoapConnectionPools, poolname, applicationname);
   }

   /**
    * This method retrieves the given SoapConnectionPool object from cSoapConnectionPools.
    * If not found a new SoapConnectionPool object is created and entered in cSoapConnectionPools.
    * @param poolname                The name to identify this pool. The parameters needed for this poolname in the config.properties file should start with this name.
    * @param configurationProperties Read the configuration from this object.
    */
   public static SoapConnectionPool getConnectionPool(String poolname, ConfigurationProperties configurationProperties)
   {
      return getConnectionPool(cSoapConnectionPools, poolname, configurationProperties);
   }

   /**
    * All soap-connection pools associated with this class, entered under their pool-name.
    */
   static Map cSoapConnectionPools = new HashMap();

   /**
    * This method retrieves the given SoapConnectionPool object from cSoapConnectionPools.
    * If not found a new SoapConnectionPool object is created and entered in cSoapConnectionPools.
    * @param poolname The name to identify this pool. The parameters needed for this poolname in the config.properties file should start with this name.
    */
   public static SoapConnectionPool getConnectionPool(String poolname)
   {
      return getConnectionPool(poolname, (String) null);
   }

}
