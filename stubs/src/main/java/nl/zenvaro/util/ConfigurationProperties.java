package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's utility library (nl.zenvaro.util), which this project can't have:
 * only the members that soaptools calls.
 * The settings of an application, read from the classpath resource
 * <code>&lt;applicationname&gt;/config.properties</code>, or <code>config.properties</code> at the
 * classpath root for the application that is determined automatically.
 * A resource that is not there gives empty settings.
 */
public class ConfigurationProperties extends Properties
{
   private static final long serialVersionUID = 1L;

   static Logger log4j = Logger.getLogger(ConfigurationProperties.class.getName());

   /**
    * The settings of the application that is determined automatically.
    */
   private static ConfigurationProperties cConfigurationProperties = null;

   /**
    * Read the settings of an application.
    * @param pApplicationname The application, or null for config.properties at the classpath root.
    */
   public ConfigurationProperties(String pApplicationname)
   {
      String lResource = (pApplicationname == null ? "" : pApplicationname + "/") + "config.properties";
      try (InputStream lIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(lResource))
      {
         if (lIn == null)
            log4j.warn(lResource + " not found, no settings read");
         else
            load(lIn);
      }
      catch (IOException e)
      {
         throw new IllegalStateException(lResource + ": " + e.getMessage(), e);
      }
   }

   /**
    * @return The settings of the application that is determined automatically: config.properties
    *         at the classpath root, read once.
    */
   public static synchronized ConfigurationProperties get()
   {
      if (cConfigurationProperties == null)
         cConfigurationProperties = new ConfigurationProperties(null);
      return cConfigurationProperties;
   }

   /**
    * @return The value of <code>&lt;className&gt;.&lt;key&gt;</code> when set, else that of
    *         <code>&lt;key&gt;</code>, else null.
    */
   public String get2(String pClassName, String pKey)
   {
      String lValue = getProperty(pClassName + "." + pKey);
      return (lValue != null ? lValue : getProperty(pKey));
   }

   /**
    * As {@link #get2(String, String)} with the name of the class.
    */
   public String get2(Class pClass, String pKey)
   {
      return get2(pClass.getName(), pKey);
   }

   /**
    * @return The number in pValue; pDefault when pValue is null, or when it is no number, which is
    *         logged as a warning naming pDescription.
    */
   public static int parseInt(String pValue, int pDefault, Logger pLog, String pDescription)
   {
      if (pValue == null)
         return pDefault;
      try
      {
         return Integer.parseInt(pValue.trim());
      }
      catch (NumberFormatException e)
      {
         pLog.warn(pDescription + ": '" + pValue + "' is no number, using " + pDefault);
         return pDefault;
      }
   }
}
