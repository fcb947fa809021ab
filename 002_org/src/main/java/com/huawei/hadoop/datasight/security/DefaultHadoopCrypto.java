/*
 * Encrypts with AES/GCM using the caller's key string as raw key bytes. Each result packs a fresh
 * 12-byte IV ahead of the cipher text and 128-bit tag, all in Base64. Decryption splits those
 * parts again.
 */
package com.huawei.hadoop.datasight.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts text with a caller's AES key (16, 24 or 32 characters) in GCM mode; the output is the
 * random IV followed by the cipher text, in Base64. Decrypting with another key fails.
 */
public class DefaultHadoopCrypto {
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  public String encrypt(String plainText, String key) throws Exception {
    byte[] iv = new byte[IV_LENGTH];
    // A new random IV on each call means the same text and key give different output every time.
    new SecureRandom().nextBytes(iv);
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv)
        .doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    // For a 2-byte text: 12 IV + 2 + 16 tag = 30 bytes, which is 40 Base64 characters.
    return Base64.encodeBase64String(ByteBuffer.allocate(iv.length + encrypted.length)
        .put(iv).put(encrypted).array());
  }

  public String decrypt(String cipherText, String key) throws Exception {
    // Input shorter than 12 bytes makes in.get(iv) throw. A wrong key or altered bytes make
    // doFinal fail its tag check.
    ByteBuffer in = ByteBuffer.wrap(Base64.decodeBase64(cipherText));
    byte[] iv = new byte[IV_LENGTH];
    in.get(iv);
    byte[] encrypted = new byte[in.remaining()];
    in.get(encrypted);
    return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encrypted), StandardCharsets.UTF_8);
  }

  private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The key's UTF-8 bytes must number 16, 24 or 32, or init throws.
    cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
        new GCMParameterSpec(TAG_BITS, iv));
    return cipher;
  }
}
