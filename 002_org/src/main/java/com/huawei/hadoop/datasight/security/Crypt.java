package com.huawei.hadoop.datasight.security;

/**
 * Encrypts and decrypts configuration passwords; the implementation is chosen by CryptUtils.
 */
public interface Crypt {
  String encrypt(String plainText) throws Exception;

  String decrypt(String cipherText) throws Exception;
}
