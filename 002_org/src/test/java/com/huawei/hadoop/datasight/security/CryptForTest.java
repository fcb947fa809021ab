/*
 * Stub Crypt whose methods ignore their input and return fixed strings, so tests can tell it was
 * loaded.
 */
package com.huawei.hadoop.datasight.security;

public class CryptForTest implements Crypt {

  @Override
  public String encrypt(String plainText) throws Exception {
    return "EncryptedPass";
  }

  @Override
  public String decrypt(String cipherText) throws Exception {
    return "password"; 
  }
 
}
