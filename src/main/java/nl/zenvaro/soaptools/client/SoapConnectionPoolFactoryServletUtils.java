package nl.zenvaro.soaptools.client;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * This class contains helper methods to add functionality to Servlet programming.
 * The methods mainly relate to managing Soap connection-pools within a servlet.
 * For more information about the parameters look into the comments of
 * <code>SoapConnectionPoolFactory.createConnectionPool</code>.
 *
 */
public class SoapConnectionPoolFactoryServletUtils
{
   private static final long serialVersionUID = 1L;

   public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

   static Logger log4j = Logger.getLogger(SoapConnectionPoolFactoryServletUtils.class.getName());

   /**
    * Several Connection pools may be attached to one application.
    * We use attributes to store them in, avoiding the need to rebuild
    * a connection-pool after a servlet is cached and reloaded.
    * However, we realize the attributes are made accessible to just about
    * anyone and destroyable by all even if that shouldn't occur under
    * normal circumstances.
    * <p>
    * If the connection pool is not already in the application context
    * a new one will be created by calling <code>SoapConnectionPoolFactory.createConnectionPool</code>.
    * @param context The application context where all connection pools are registered.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @param configurationProperties
    *                 Read the configuration from this object.
    * @return The requested connection pool.
    */
   public static synchronized ObjectPool getConnectionPool(ServletContext context, String poolname, ConfigurationProperties configurationProperties)
   {
      // The attribute name is this class's name plus "." and the pool name, e.g.
      // "nl.zenvaro.soaptools.client.SoapConnectionPoolFactoryServletUtils.orders". A null
      // pool name uses the class name alone.
      String lAttributeName = SoapConnectionPoolFactoryServletUtils.class.getName() + (poolname == null ? "" : "." + poolname);
      // Pools here live only in the servlet context, never in SoapConnectionPoolFactory's static
      // map, so the same pool name reached through SoapConnectionPoolFactory.getConnectionPool
      // yields a different pool.
      ObjectPool lObjectPool = (ObjectPool) context.getAttribute(lAttributeName);
      // A found pool is returned whatever configurationProperties holds; the configuration is only
      // read when the attribute is absent.
      if (lObjectPool != null)
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": JdbcConnectionPool found under " + lAttributeName);
      }
      else
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": Creating new JdbcConnectionPool");
         // Creation throws IllegalArgumentException when no WSDL is configured. Nothing is stored
         // then, so the next call tries again.
         lObjectPool = SoapConnectionPoolFactory.createConnectionPool(poolname, configurationProperties);
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": JdbcConnectionPool created and stored in application context under " + lAttributeName);
         context.setAttribute(lAttributeName, lObjectPool);
      }

      if (log4j.isDebugEnabled())
         log4j.debug((poolname == null ? "" : poolname) + ": Using JdbcConnectionPool " + lObjectPool.hashCode());

      return lObjectPool;
   }

   /**
    * Several Connection pools may be attached to one application.
    * We use attributes to store them in, avoiding the need to rebuild
    * a connection-pool after a servlet is cached and reloaded.
    * However, we realize the attributes are made accessible to just about
    * anyone and destroyable by all even if that shouldn't occur under
    * normal circumstances.
    * <p>
    * If the connection pool is not already in the application context
    * a new one will be created by calling <code>SoapConnectionPoolFactory.createConnectionPool</code>.
    * @param context The application context where all connection pools are registered.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @param applicationname
    *                 Read the configuration from this application. If null then the application will be determined automatically if possible.
    * @return The requested connection pool.
    */
   public static synchronized ObjectPool getConnectionPool(ServletContext context, String poolname, String applicationname)
   {
      String lAttributeName = SoapConnectionPoolFactoryServletUtils.class.getName() + (poolname == null ? "" : "." + poolname);
      // This uses the same attribute name as the ConfigurationProperties variant, so both variants
      // share one pool per name, whichever created it first.
      ObjectPool lObjectPool = (ObjectPool) context.getAttribute(lAttributeName);
      if (lObjectPool != null)
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": JdbcConnectionPool found under " + lAttributeName);
      }
      else
      {
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": Creating new JdbcConnectionPool");
         // A null applicationname lets createConnectionPool pick the configuration. On failure
         // nothing is stored in the context.
         lObjectPool = SoapConnectionPoolFactory.createConnectionPool(poolname, applicationname);
         if (log4j.isDebugEnabled())
            log4j.debug((poolname == null ? "" : poolname) + ": JdbcConnectionPool created and stored in application context under " + lAttributeName);
         context.setAttribute(lAttributeName, lObjectPool);
      }

      if (log4j.isDebugEnabled())
         log4j.debug((poolname == null ? "" : poolname) + ": Using JdbcConnectionPool " + lObjectPool.hashCode());

      return lObjectPool;
   }


   /**
    * Several Connection pools may be attached to one application.
    * We use attributes to store them in, avoiding the need to rebuild
    * a connection-pool after a servlet is cached and reloaded.
    * <p>
    * If the connection pool is not already in the application context
    * a new one will be created by calling <code>SoapConnectionPoolFactory.createConnectionPool</code>.
    * @param context The application context where all connection pools are registered.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @return The requested connection pool.
    */
   public static ObjectPool getConnectionPool(ServletContext context, String poolname)
   {
      // The cast selects the applicationname overload; a bare null would match both three-argument
      // ServletContext forms.
      return getConnectionPool(context, poolname, (String) null);
   }

   /**
    * Gets the connection pool registered in the servlet context of the given session.
    * @param session The session whose servlet context holds the connection pools.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @param applicationname
    *                 Read the configuration from this application. If null then the application will be determined automatically if possible.
    * @return The requested connection pool.
    */
   public static ObjectPool getConnectionPool(HttpSession session, String poolname, String applicationname)
   {
      // All sessions of one web application share the same servlet context and so reach the same
      // pools.
      return getConnectionPool(session.getServletContext(), poolname, applicationname);
   }

   /**
    * Gets the connection pool registered in the servlet context of the given session.
    * @param session The session whose servlet context holds the connection pools.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @return The requested connection pool.
    */
   public static ObjectPool getConnectionPool(HttpSession session, String poolname)
   {
      // A bare null is unambiguous here, unlike in the ServletContext form, because only one
      // three-argument HttpSession form exists.
      return getConnectionPool(session, poolname, null);
   }

   /**
    * Gets the connection pool registered in the servlet context of the request's session.
    * @param request The request that contains a reference to the session object.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @param applicationname
    *                 Read the configuration from this application. If null then the application will be determined automatically if possible.
    * @return The requested connection pool.
    */
   public static ObjectPool getConnectionPool(HttpServletRequest request, String poolname, String applicationname)
   {
      // getSession() creates a session if the request has none, only to reach the servlet context.
      return getConnectionPool(request.getSession(), poolname, applicationname);
   }

   /**
    * Gets the connection pool registered in the servlet context of the request's session.
    * @param request The request that contains a reference to the session object.
    * @param poolname The descriptive name for the pool to be used for logging purposes and as prefix for the parameters needed to create the pool.
    *                 For a detailed list of the supported configuration properties consult the <code>createConnectionPool</code> method.
    * @return The requested connection pool.
    */
   public static ObjectPool getConnectionPool(HttpServletRequest request, String poolname)
   {
      return getConnectionPool(request, poolname, null);
   }

   /**
    * Gets the connection pool registered in the servlet context of the request's session.
    * @param request       The request that contains a reference to the session object.
    * @param poolname      The descriptive name for the pool to be used for logging purposes.
    * @param applicationname
    *                      Read the configuration from this application. If null then the application will be determined automatically if possible.
    * @param autocommit    Not used.
    * @return The requested connection pool.
    */
   public static ObjectPool getConnectionPool(HttpServletRequest request, String poolname, String applicationname, boolean autocommit)
   {
      return getConnectionPool(request, poolname, applicationname);
   }
}
