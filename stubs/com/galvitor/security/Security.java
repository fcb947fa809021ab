/*
 * Stand-in for the native client library's security functions, which are not built here.
 * Plain Java with real cryptography: AES-256-GCM with a random 12-byte IV before the cipher text.
 * The cluster's server key and server ticket are read from the configuration folder
 * (CLDBRpcCommonUtils.getConfDir()), where ClusterSetup writes them.
 */
package com.galvitor.security;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.google.protobuf.ByteString;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {
  public static final int ERR_NOT_FOUND = 2;
  public static final int ERR_INVALID = 22;
  public static final int ERR_EXPIRED = 127;
  static final int IV_LENGTH = 12;
  static final int TAG_LENGTH = 16;
  private static final int KEY_LENGTH = 32;
  private static final SecureRandom RANDOM = new SecureRandom();

  public static Key GenerateRandomKey() {
    byte[] key = new byte[KEY_LENGTH];
    RANDOM.nextBytes(key);
    return Key.newBuilder().setKey(ByteString.copyFrom(key)).build();
  }

  public static byte[] Encrypt(Key key, byte[] data, MutableInt err) {
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
      return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
    } catch (GeneralSecurityException | RuntimeException e) {
      err.SetValue(ERR_INVALID);
      return null;
    }
  }

  public static byte[] Decrypt(Key key, byte[] data, MutableInt err) {
    try {
      if (data.length < IV_LENGTH + TAG_LENGTH) {
        throw new GeneralSecurityException("too short");
      }
      byte[] iv = new byte[IV_LENGTH];
      System.arraycopy(data, 0, iv, 0, IV_LENGTH);
      return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    } catch (GeneralSecurityException | RuntimeException e) {
      err.SetValue(ERR_INVALID);
      return null;
    }
  }

  /**
   * Opens a ticket with the current cluster's server key; an expired ticket is refused.
   */
  public static Ticket DecryptTicket(byte[] encryptedTicket, MutableInt err) {
    try {
      String cluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      byte[] plain = Decrypt(readServerKey(cluster), encryptedTicket, err);
      if (plain == null) {
        return null;
      }
      Ticket ticket = Ticket.parseFrom(plain);
      if (ticket.getExpiryTime() * 1000L < System.currentTimeMillis()) {
        err.SetValue(ERR_EXPIRED);
        return null;
      }
      return ticket;
    } catch (Exception e) {
      err.SetValue(ERR_NOT_FOUND);
      return null;
    }
  }

  /**
   * The cluster's server ticket, as ClusterSetup wrote it.
   */
  public static TicketAndKey GetTicketAndKeyForCluster(ServerKeyType type, String cluster, MutableInt err) {
    try {
      return TicketAndKey.parseFrom(readBase64(new File(CLDBRpcCommonUtils.getConfDir(), cluster + ".serverticket")));
    } catch (IOException e) {
      err.SetValue(ERR_NOT_FOUND);
      return null;
    }
  }

  static Key readServerKey(String cluster) throws IOException {
    return Key.newBuilder().setKey(ByteString.copyFrom(
        readBase64(new File(CLDBRpcCommonUtils.getConfDir(), cluster + ".serverkey")))).build();
  }

  static byte[] readBase64(File file) throws IOException {
    return Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
  }

  private static Cipher cipher(int mode, Key key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key.getKey().toByteArray(), "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv));
    return cipher;
  }
}
