/*
 * Tests a round trip of a password through CryptoUtil encrypt and decrypt with a 16-character key
 * and DefaultHadoopCrypto set in the configuration. It also runs main with no arguments under a
 * LauncherSecurityManager, which is expected to record exit code -1 and raise SecurityException
 * instead of ending the JVM.
 */
package com.huawei.hadoop.datasight.security;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;

/**
 * This class is responsible to provide unit test coverage for CryptoUtil.java.
 * 
 */
public class TestCryptoUtil {
  @Test
  public void testCryptoUtil() throws Exception {
    Configuration conf = new Configuration();
    String plainText = "Hadoop@123";

    conf.set("hadoop.security.crypto.implementation.class",
        DefaultHadoopCrypto.class.getName());
    String key = "1234567891234567";
    String cipherText = CryptoUtil.encrypt(plainText, key, conf);
    String afterDecrypt = CryptoUtil.decrypt(cipherText, key, conf);
    Assert.assertEquals("Password does not match after plainText->encrypt->decrypt.", plainText,
        afterDecrypt);
  }

  @Test
  public void testCryptoUtilMain() throws Exception {
    PrintStream oldPrintStream = System.err;
    SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    LauncherSecurityManager newSecurityManager = new LauncherSecurityManager();
    System.setSecurityManager(newSecurityManager);
    // Keeps whatever main writes to standard error out of the test output; the buffer is never
    // inspected.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    String[] args = new String[] {};

    try {
      System.setErr(new PrintStream(data));
      try {
        CryptoUtil.main(args);
        Assert.fail("should be SecurityException");
      } catch (SecurityException ex) {
        Assert.assertEquals(-1L, newSecurityManager.getExitCode());
      }
    } finally {
      // Restoring stderr and the previous security manager in finally keeps later tests in the
      // same JVM unaffected even when an assertion fails.
      System.setErr(oldPrintStream);
      System.setSecurityManager(SECURITY_MANAGER);
    }

  }
}
