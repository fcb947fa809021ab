/*
 * Builds the password Crypt from a Configuration, falling back to DefaultAESCrypt when no class is
 * set.
 */
package com.huawei.hadoop.datasight.security;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Gives the Crypt implementation named by hadoop.config.crypt.class, DefaultAESCrypt where unset.
 */
public class CryptUtils {
  public static final String CRYPT_CLASS_KEY = "hadoop.config.crypt.class";

  public static Crypt getCryptoClass(Configuration conf) {
    // getClass rejects a configured class that does not implement Crypt.
    Class<? extends Crypt> cryptClass = conf.getClass(CRYPT_CLASS_KEY, DefaultAESCrypt.class, Crypt.class);
    return ReflectionUtils.newInstance(cryptClass, conf);
  }
}
