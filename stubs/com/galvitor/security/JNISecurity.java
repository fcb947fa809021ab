/*
 * Stand-in for the native client library's security entry points, which are not built here;
 * it follows the encryption of the Security stand-in.
 */
package com.galvitor.security;

import java.security.SecureRandom;

public class JNISecurity {
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The largest plain text whose encryption fits in an encrypted buffer of the given size.
   */
  public static int GetDecryptedSize(int encryptedSize) {
    return Math.max(0, encryptedSize - Security.IV_LENGTH - Security.TAG_LENGTH);
  }

  public static long GenerateRandomNumber() {
    return RANDOM.nextLong();
  }
}
