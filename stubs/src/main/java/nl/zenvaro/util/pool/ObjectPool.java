package nl.zenvaro.util.pool;

/**
 * Stand-in for the maker's utility library (nl.zenvaro.util), which this project can't have:
 * only the members that soaptools calls.
 * A pool of objects made by a {@link PoolableObjectFactory}.
 */
public interface ObjectPool
{
   public void addObject();

   /**
    * @throws java.util.NoSuchElementException when no object is available and none can be made.
    */
   public Object borrowObject();

   public void returnObject(Object obj);

   public void invalidateObject(Object obj);

   public void clear();

   public void close();

   public int getNumActive();

   public int getNumIdle();

   public boolean isSynchronized();

   public void setSynchronized(boolean value);

   public void setFactory(PoolableObjectFactory factory);

   public void shutdown();
}
