/*
 * Checks that CryptUtils.getCryptoClass returns the Crypt implementation named by
 * hadoop.config.crypt.class, using a fresh Configuration built before each test.
 */
package com.huawei.hadoop.datasight.security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestCryptUtils {
  private static final Log LOG = LogFactory.getLog(TestCryptUtils.class);
  private static final String PASSWORD = "TestPasswd@123";
  
  private Configuration conf ;
  @Before
  public void setUp() throws Exception {
    conf = new Configuration();
  }
  
  @Test
  public void testEncryptFunction() throws Exception {
    conf.set("hadoop.config.crypt.class", DefaultAESCrypt.class.getName());
    String encryptedPass = CryptUtils.getCryptoClass(conf).encrypt(PASSWORD);
    LOG.info("Encrypted password : "+encryptedPass);
    // Comparing with a second DefaultAESCrypt works because that class uses a fixed key and IV, so
    // encrypting the same password twice gives the same text.
    Assert.assertEquals("my fail message",encryptedPass, new DefaultAESCrypt().encrypt(PASSWORD)) ;
  }
  
  @Test
  public void testEncryptFunctionWithCustomCryptClass() throws Exception {
    conf.set("hadoop.config.crypt.class", CryptForTest.class.getName());
    Crypt crypt = CryptUtils.getCryptoClass(conf);
    Assert.assertNotNull("Get CryptoClass did not return any crypt class", crypt);
    if(!(crypt instanceof CryptForTest)){
      Assert.fail("Invalid Crypt instance returned");
    }
    String encryptedPass = crypt.encrypt(PASSWORD);
    LOG.info("Encrypted password : "+encryptedPass);
    // CryptForTest returns this constant whatever the input, which shows that the configured class
    // did the encryption.
    Assert.assertEquals("Encrypted password not as expected!",encryptedPass,"EncryptedPass");
}
}
