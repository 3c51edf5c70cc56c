package nl.zenvaro.util.pool;

/**
 * Stand-in for the maker's utility library (nl.zenvaro.util), which this project can't have:
 * soaptools uses only this class's name, as a log category.
 */
public class JdbcConnectionPoolWrapper
{
}
