package nl.zenvaro.util.pool;

/**
 * Stand-in for the maker's utility library (nl.zenvaro.util), which this project can't have.
 * Makes, validates and destroys the objects of an {@link ObjectPool}: makeObject, destroyObject,
 * validateObject, activateObject and passivateObject, as commons-pool, which does the pooling
 * work, declares them.
 */
public interface PoolableObjectFactory extends org.apache.commons.pool.PoolableObjectFactory
{
}
