/*
 * Builds the text-and-key crypto implementation from a Configuration and forwards encrypt and
 * decrypt to it. Each call creates a new instance, and main exposes both operations from the
 * command line.
 */
package com.huawei.hadoop.datasight.security;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Encrypts and decrypts text with a caller's key through the implementation named by
 * hadoop.security.crypto.implementation.class (DefaultHadoopCrypto where unset). As a program:
 * CryptoUtil encrypt|decrypt TEXT KEY.
 */
public class CryptoUtil {
  public static final String CRYPTO_IMPLEMENTATION_KEY = "hadoop.security.crypto.implementation.class";

  /**
   * The configured class must be DefaultHadoopCrypto or a subclass of it. ReflectionUtils also
   * hands it conf when it is Configurable.
   */
  private static DefaultHadoopCrypto getCrypto(Configuration conf) {
    return ReflectionUtils.newInstance(conf.getClass(CRYPTO_IMPLEMENTATION_KEY,
        DefaultHadoopCrypto.class, DefaultHadoopCrypto.class), conf);
  }

  public static String encrypt(String plainText, String key, Configuration conf) throws Exception {
    return getCrypto(conf).encrypt(plainText, key);
  }

  public static String decrypt(String cipherText, String key, Configuration conf) throws Exception {
    return getCrypto(conf).decrypt(cipherText, key);
  }

  /**
   * Needs exactly three arguments with a known operation first. Anything else prints usage to
   * stderr and exits with -1.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 3 && "encrypt".equals(args[0])) {
      System.out.println(encrypt(args[1], args[2], new Configuration()));
    } else if (args.length == 3 && "decrypt".equals(args[0])) {
      System.out.println(decrypt(args[1], args[2], new Configuration()));
    } else {
      System.err.println("Usage: CryptoUtil encrypt|decrypt <text> <key>");
      System.exit(-1);
    }
  }
}
