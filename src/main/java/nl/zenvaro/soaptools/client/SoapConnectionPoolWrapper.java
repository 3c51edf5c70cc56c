package nl.zenvaro.soaptools.client;

import nl.zenvaro.util.pool.JdbcConnectionPoolWrapper;
import nl.zenvaro.util.pool.ObjectPool;
import nl.zenvaro.util.pool.PoolableObjectFactory;

import org.apache.log4j.Logger;

/**
 * Wraps an ObjectPool as a SoapConnectionPool, delegating all calls to the wrapped pool.
 */
public class SoapConnectionPoolWrapper implements SoapConnectionPool
{
   private static final long serialVersionUID = 1L;

   public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

   static Logger log4j = Logger.getLogger(JdbcConnectionPoolWrapper.class.getName());

   public SoapConnectionPoolWrapper(ObjectPool pool)
   {
      this(null, pool);
   }

   public SoapConnectionPoolWrapper(String name, ObjectPool pool)
   {
      // All calls delegate to this pool and nothing is checked here, so a null pool only fails,
      // with NullPointerException, when a method is first called.
      iObjectPool = pool;
   }

   ObjectPool iObjectPool = null;

   public void addClient()
   {
      // addClient and addObject do exactly the same thing.
      iObjectPool.addObject();
   }

   public SoapClient borrowClient()
   {
      // The wrapped pool must produce SoapClient objects; any other object makes this cast throw
      // ClassCastException.
      return (SoapClient) iObjectPool.borrowObject();
   }

   public void invalidateClient(SoapClient client)
   {
      iObjectPool.invalidateObject(client);
   }

   public void returnClient(SoapClient client)
   {
      iObjectPool.returnObject(client);
   }

   /**
    * Create an object using the {@link PoolableObjectFactory factory} or other
    * implementation dependent mechanism, and place it into the pool.
    */
   public void addObject()
   {
      iObjectPool.addObject();
   }

   /**
    * Obtain an object from the pool.
    * There are several possible ways of behaving, depending on
    * implementation:
    * <p>
    * First, an object may be available in the Pool.
    * In this case, that object is returned.
    * </p>
    * <p>
    * Otherwise, if the pool's limit has not yet
    * been reached, the Pool may create and return a new object.
    * </p>
    * <p>
    * If the pool's limit has been reached,
    * then the Pool may wait for some other client to
    * {@link #returnObject return} one,
    * or for some space in the pool to become available
    * (e.g. something is {@link #invalidateClient invalidated}),
    * or throw a NoSuchElementException.
    * </p>
    *
    * @return a SoapClient from the pool
    * @throws java.util.NoSuchElementException
    *                               if an object is not available
    *                              and can't be created.
    */
   public Object borrowObject()
   {
      // This goes through borrowClient, so borrowObject also enforces the SoapClient type.
      // returnObject and invalidateObject pass any object through unchecked.
      return borrowClient();
   }

   /**
    * Clears any objects sitting idle in the pool,
    * releasing any associated resources.
    *
    * @throws UnsupportedOperationException if this pool does
    *                                       not support the operation.
    */
   public void clear() throws UnsupportedOperationException
   {
      iObjectPool.clear();
   }

   /**
    * Close this pool, and free any resources associated with it.
    */
   public void close()
   {
      iObjectPool.close();
   }

   /**
    * Return the number of objects currently borrowed from this pool.
    * (i.e. previously borrowed but not yet returned)
    *
    * @return the number of {@link #borrowClient borrowed} client.
    * @throws UnsupportedOperationException
    */
   public int getNumActive() throws UnsupportedOperationException
   {
      return iObjectPool.getNumActive();
   }

   /**
    * Return the number of instances currently idle in this pool.
    *
    * @return the number of {@link #returnClient returned} client.
    * @throws UnsupportedOperationException
    */
   public int getNumIdle() throws UnsupportedOperationException
   {
      return iObjectPool.getNumIdle();
   }

   /**
    * Invalidates an object from the pool.
    * <p>
    * By contract, <code>obj</code> <strong>should</strong>
    * have been obtained using {@link #borrowClient} or
    * {@link #addObject}.
    * </p>
    * <p>
    * This method should be used when an object that has been borrowed
    * is determined (due to an exception or other problem) to be invalid.
    * </p>
    *
    * @param obj a {@link #borrowClient borrowed} object to be disposed.
    */
   public void invalidateObject(Object obj)
   {
      iObjectPool.invalidateObject(obj);
   }

   public boolean isSynchronized()
   {
      return iObjectPool.isSynchronized();
   }

   /**
    * Return an instance to the pool. By contract,
    * <code>obj</code> MUST have been obtained
    * using {@link #borrowClient() borrowClient}.
    */
   public void returnObject(Object obj)
   {
      iObjectPool.returnObject(obj);
   }

   /**
    * Set the {@link PoolableObjectFactory factory} I use to create new client.
    *
    * @param factory the {@link PoolableObjectFactory} I use to create new client.
    * @throws IllegalStateException     when the factory cannot be set at this time
    * @throws UnsupportedOperationException if this pool doesn't support
    *                                   use of a factory.
    */
   public void setFactory(PoolableObjectFactory factory) throws IllegalStateException, UnsupportedOperationException
   {
      // Replacing the factory changes what later borrows return. A factory that makes objects
      // other than SoapClient makes borrowClient and borrowObject throw ClassCastException.
      iObjectPool.setFactory(factory);
   }

   /**
    * Some pool implementations allow you to make it
    * synchronized. Use this method to do that, after having
    * constructed the Pool instance but before using it.
    *
    * @param value new value
    */
   public void setSynchronized(boolean value)
   {
      iObjectPool.setSynchronized(value);
   }

   /**
    * Closes pool and releases resources.
    */
   public void shutdown()
   {
      iObjectPool.shutdown();
   }
}
