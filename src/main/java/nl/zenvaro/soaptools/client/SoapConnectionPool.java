package nl.zenvaro.soaptools.client;

import nl.zenvaro.util.pool.ObjectPool;

/**
 * This interface layers on top of ObjectPool and
 * improves the readability of the code so it is more clear that the object
 * delivered is a SoapClient.
 */
public interface SoapConnectionPool extends ObjectPool
{
   /**
    * Obtains an instance of the SoapClient from pool.
    *
    * @return A SoapClient object.
    */
   public SoapClient borrowClient();


   /**
    * Return an instance to the pool. By contract,
    * <code>SoapClient</code> MUST have been obtained using {@link
    * #borrowClient() borrowClient}.
    */
   public void returnClient(SoapClient obj);

   /**
    * Invalidates an object from the pool.
    * <p>
    * By contract, <code>obj</code> <strong>should</strong>
    * have been obtained using {@link #borrowClient} or
    * {@link #addClient}.
    * </p>
    * <p>
    * This method should be used when an object that has been borrowed
    * is determined (due to an exception or other problem) to be invalid.
    * </p>
    * @param   obj     a {@link #borrowClient borrowed} object to be disposed
    */
   public void invalidateClient(SoapClient obj);


   /**
    * Create an object using the factory or other
    * implementation dependent mechanism, and place it into the pool.
    */
   public void addClient();
}
