/*
 * Checks the Crypt that CryptUtils picks by default and the CryptoUtil entry points. The default
 * must be DefaultAESCrypt, must round-trip text and must refuse null or blank input. Decrypting
 * with a different key must fail, and the text printed by CryptoUtil.main for encrypt must decrypt
 * back through main.
 */
package com.huawei.hadoop.datasight.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class CryptoTest {
  @Test
  public void defaultCryptRoundTripAndRefusals() throws Exception {
    Crypt crypt = CryptUtils.getCryptoClass(new Configuration());
    assertTrue(crypt instanceof DefaultAESCrypt);
    String cipher = crypt.encrypt("secret");
    assertNotEquals("secret", cipher);
    assertEquals("secret", crypt.decrypt(cipher));
    // Both null and a single space must raise IllegalArgumentException, so whitespace-only text is
    // refused as well as null.
    for (String bad : new String[] {null, " "}) {
      try {
        crypt.encrypt(bad);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void wrongKeyFails() throws Exception {
    String cipher = CryptoUtil.encrypt("Hadoop@123", "1234567891234567", new Configuration());
    try {
      // Any exception counts as the expected failure for a mismatched key.
      CryptoUtil.decrypt(cipher, "7654321987654321", new Configuration());
      fail();
    } catch (Exception expected) {
    }
  }

  @Test
  public void programPrintsResult() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output is captured so the printed result can be read back. The finally block
    // restores it even if main throws.
    System.setOut(new PrintStream(out));
    try {
      CryptoUtil.main(new String[] {"encrypt", "text", "1234567891234567"});
      String cipher = out.toString().trim();
      // The buffer is cleared so that, after the next call, it holds only the decrypt output.
      out.reset();
      CryptoUtil.main(new String[] {"decrypt", cipher, "1234567891234567"});
    } finally {
      System.setOut(old);
    }
    assertEquals("text", out.toString().trim());
  }
}
