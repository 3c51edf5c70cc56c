package nl.zenvaro.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's utility library (nl.zenvaro.util), which this project can't have:
 * only the members that soaptools calls.
 */
public class Base64
{
   /**
    * @return The Base64 encoding of the UTF-8 bytes of pText.
    */
   public static String encodeString(String pText)
   {
      return java.util.Base64.getEncoder().encodeToString(pText.getBytes(StandardCharsets.UTF_8));
   }
}
