package nl.zenvaro.util.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Stand-in for the maker's utility library (nl.zenvaro.util), which this project can't have:
 * only the members that soaptools calls.
 * The pooling work is done by commons-pool's GenericObjectPool: a negative maxActive or maxIdle
 * sets no limit, a negative maxWait waits without end, whenExhaustedAction 0 fails, 1 blocks and
 * 2 grows, and testOnBorrow destroys an object that fails validation. Its checked exceptions are
 * passed on unchecked.
 */
public class StackObjectPool extends GenericObjectPool implements ObjectPool
{
   public StackObjectPool(PoolableObjectFactory pFactory)
   {
      super(pFactory);
   }

   /**
    * @return pException when it is unchecked, else pException wrapped in an unchecked exception.
    */
   private static RuntimeException unchecked(Exception pException)
   {
      return (pException instanceof RuntimeException ? (RuntimeException) pException : new IllegalStateException(pException));
   }

   public void addObject()
   {
      try
      {
         super.addObject();
      }
      catch (Exception e)
      {
         throw unchecked(e);
      }
   }

   public Object borrowObject()
   {
      try
      {
         return super.borrowObject();
      }
      catch (Exception e)
      {
         throw unchecked(e);
      }
   }

   public void returnObject(Object pObject)
   {
      try
      {
         super.returnObject(pObject);
      }
      catch (Exception e)
      {
         throw unchecked(e);
      }
   }

   public void invalidateObject(Object pObject)
   {
      try
      {
         super.invalidateObject(pObject);
      }
      catch (Exception e)
      {
         throw unchecked(e);
      }
   }

   public void close()
   {
      try
      {
         super.close();
      }
      catch (Exception e)
      {
         throw unchecked(e);
      }
   }

   public void setFactory(PoolableObjectFactory pFactory)
   {
      super.setFactory(pFactory);
   }

   /**
    * GenericObjectPool is always synchronized.
    */
   public boolean isSynchronized()
   {
      return true;
   }

   /**
    * GenericObjectPool is always synchronized, so this changes nothing.
    */
   public void setSynchronized(boolean pValue)
   {
   }

   /**
    * Closes the pool.
    */
   public void shutdown()
   {
      close();
   }
}
