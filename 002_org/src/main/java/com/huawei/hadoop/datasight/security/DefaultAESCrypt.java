/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 text. A static initializer runs once when the class loads and turns 32 hex characters,
 * taken at a configured offset, into the key shared by every instance. Each call builds its own
 * Cipher from that key and the fixed IV, so equal plaintexts give equal ciphertexts, and decrypt
 * reverses encrypt only when both ran with the same offset.
 */
package com.huawei.hadoop.datasight.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements default encryption and decryption mechanism.
 */
public class DefaultAESCrypt implements Crypt {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultAESCrypt.class);
  /**
   * Used as the IV in both directions, so decrypt must see the same bytes encrypt did.
   */
  private static final byte[] AESIV = new byte[]{ 0x17, 0x25, -0x03, 0x14,
      -0x2a, 0x13, 0x4D, -0x06, -0x0C, 0x08, -0x0C, 0x01, 0x03, -0x0E, 0x27, -0x19 };
  private static final String AES_KEY_IN_HEX =
      "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
  /**
   * Set once by the static initializer to 16 bytes, so the cipher runs AES-128.
   */
  private static byte[] aesKEY;

  private static final String AES_ALGORITHM = "AES";
  private static final String AES_PADDING = "AES/CBC/PKCS5Padding";

  static {
    Configuration conf = new Configuration();
    int keyOffset = conf.getInt("hadoop.config.encrypt.decrypt.key.offset", 0);
    LOG.debug("Configured value for hadoop.config.encrypt.decrypt.key.offset is: " + keyOffset);
    // offset is used for selecting different 32 hex characters of secret key out of
    // AES_KEY_IN_HEX. This offset is configurable in core-site.xml. Max offset
    // allowed is however 68
    String userRequestedKey;
    try {
      // A negative offset, or one that pushes the end past the string, throws here; because this
      // is a static initializer, callers see the exception wrapped in ExceptionInInitializerError
      // on first use of the class.
      userRequestedKey = AES_KEY_IN_HEX.substring(keyOffset, keyOffset + 32);
    } catch (IndexOutOfBoundsException iobe) {
      String msg = "Supported value for hadoop.config.encrypt.decrypt.key.offset is only between 0 to 68";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }
    int len = userRequestedKey.length();
    byte[] data = new byte[len / 2];
    // Each pair of hex digits becomes one byte with the first digit as the high four bits: for
    // "a7", (10 << 4) + 7 = 167, stored as byte -89.
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(userRequestedKey.charAt(i), 16) << 4) + Character
          .digit(userRequestedKey.charAt(i + 1), 16));
    }
    aesKEY = data;
  }

  @Override
  public String encrypt(String plainText) throws Exception {
    // Null and whitespace-only input are rejected before any cipher work.
    if (null != plainText && plainText.trim().length() != 0) {
      IvParameterSpec ivParamSpec = new IvParameterSpec(AESIV);
      SecretKeySpec secretKeySpec = new SecretKeySpec(aesKEY, AES_ALGORITHM);
      Cipher cipher = Cipher.getInstance(AES_PADDING);
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);
      // getBytes and new String use the platform default charset, so non-ASCII text round-trips
      // only when both sides share it.
      return new String(Base64.encodeBase64(cipher.doFinal(plainText.getBytes())));
    } else {
      String msg = "The specified string to be encrypted is either null or empty";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }
  }

  @Override
  public String decrypt(String cipherText) throws Exception {
    if (null != cipherText && cipherText.trim().length() != 0) {
      IvParameterSpec ivParamSpec = new IvParameterSpec(AESIV);
      SecretKeySpec secretKeySpec = new SecretKeySpec(aesKEY, AES_ALGORITHM);
      Cipher cipher = Cipher.getInstance(AES_PADDING);
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);
      return new String(cipher.doFinal(Base64.decodeBase64(cipherText.getBytes())));
    } else {
      String msg = "The specified string to be decrypted is either null or empty";
      LOG.error(msg);
      throw new IllegalArgumentException(msg);
    }
  }
}
