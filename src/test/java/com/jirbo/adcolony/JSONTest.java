/*
 * Tests JSON parsing of relaxed text, with unquoted keys, NaN and the infinities, and a save and
 * load round trip. It also checks null-filling of array gaps, null results for malformed text, and
 * that URLSigner appends a lowercase hex HMAC-SHA1 of the whole URL as &hash=.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONTest
{
  @Test
  public void parsesSavesAndLoadsBack() throws IOException
  {
    JSON.JSObject json = JSON.parse (" {\"s\": \"a\\\"b\\\\c\\/\\n\\u00e9\", n : -1.5e2, i:7, list:[true,false,null, NaN, Infinity, -Infinity], o:{}}");
    assertEquals ("a\"b\\c/\n\u00e9", json.getString ("s"));
    assertEquals (-150.0, json.getDouble ("n"), 0);
    assertEquals (7, json.getInt ("i"));
    JSON.JSObject list = json.get ("list");
    assertEquals (6, list.count());
    assertTrue (list.get (0).toBoolean());
    assertFalse (list.get (1).toBoolean());
    assertTrue (list.get (2).isNull());
    assertTrue (Double.isNaN (list.get (3).toDouble()));
    assertEquals (Double.POSITIVE_INFINITY, list.get (4).toDouble(), 0);
    assertEquals (Double.NEGATIVE_INFINITY, list.get (5).toDouble(), 0);
    assertEquals (0, json.get ("o").count());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    json.save (out);
    JSON.JSObject loaded = JSON.load (new ByteArrayInputStream (out.toByteArray()));
    // Comparing serialized forms checks the whole tree at once.
    assertEquals (json.toJSON(), loaded.toJSON());
    assertEquals ("a\"b\\c/\n\u00e9", loaded.getString ("s"));

    JSON.JSArray gaps = new JSON.JSArray();
    // Setting index 2 on an empty array fills indexes 0 and 1 with null.
    gaps.set (2, "x");
    assertEquals ("[null,null,\"x\"]", gaps.toJSON());
  }

  @Test
  public void malformedTextGivesNull()
  {
    // In order: empty text, an unclosed object, a missing colon, a trailing comma, an unterminated
    // string, a non-string key, a partial literal and an unknown character.
    for (String text : new String[] { "", "{", "{\"a\" 1}", "[1,", "\"open", "{1:2}", "tru", "@" })
      assertNull (text, JSON.parse (text));
  }

  @Test
  public void signsWithHmacSha1InHex() throws Exception
  {
    String url = "http://www.adserver.example/clients/index.php?section=serve&zid=z1";
    Mac mac = Mac.getInstance ("HmacSHA1");
    mac.init (new SecretKeySpec ("key".getBytes(), "HmacSHA1"));
    // The expected signature is built with the JCE directly, with two lowercase hex digits per
    // byte.
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal (url.getBytes()))
      hex.append (String.format ("%02x", b));
    assertEquals (url + "&hash=" + hex, URLSigner.sign (url, "key"));
  }
}
