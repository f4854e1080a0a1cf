/*
 * Computes an HMAC-SHA1 of a string, keyed by the bytes of api_key, and returns it as lowercase
 * hex. sign appends that hex to a URL as a hash parameter, and ReportingManager uses getHash to
 * sign post bodies.
 */
package com.jirbo.adcolony;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Signing a URL example:
//
// String url = "some URL for your ads server";
// String key = "your api key";
//
// String signed_url = URLSigner.sign(url,key);
//
// String signed_url is the original url, with a URL signature added to it.

public class URLSigner
{
   private static byte[] key;

   // Signs a URL and returns the signed URL
   public static String sign( String url, String api_key )
   {
      return url + "&hash=" + getHash(url, api_key);
   }

   static String getHash( String url, String api_key )
   {
      key = api_key.getBytes();

      // Stays empty if any step throws, so callers then receive an empty signature.
      String final_hex = "";
      try
      {
         // Create key and mac objects for an HMAC-SHA1 signature with the API key
         SecretKeySpec sha1_key = new SecretKeySpec(key, "HmacSHA1");
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(sha1_key);
         byte[] sig_bytes = mac.doFinal(url.getBytes());

         // Store result in a readable hex string
         int byte_count = sig_bytes.length;
         StringBuilder buffer = new StringBuilder(byte_count*2);
         for (byte b : sig_bytes)
         {
            // Masking with 0xF drops the sign bits of negative bytes, so the byte 0xAF gives hi 10
            // and lo 15, written as af. A 20-byte SHA-1 result therefore gives 40 characters.
            int hi = (b >> 4) & 0xF;
            int lo = b & 0xF;
            if (hi < 10)
               buffer.append( (char)('0' + hi) );
            else buffer.append( (char)('a' + hi - 10) );
            if (lo < 10)
               buffer.append( (char)('0' + lo) );
            else buffer.append( (char)('a' + lo - 10) );
         }
         final_hex = buffer.toString();
      }
      catch (Exception err)
      {
         AdColony.logError("Error signing URL: " + url);
         AdColony.logError(err.toString());
      }
      return final_hex;
   }

   private static String base64_alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

}
