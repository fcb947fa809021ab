package com.galvitor.security.client;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtilsException;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.maprsasl.MaprSaslClient;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import javax.security.sasl.SaslException;

/**
 * The client side of the MAPR-Negotiate challenge-response for one cluster. The challenge and the
 * server's answer are the first exchange of the MAPR-SECURITY SASL mechanism.
 */
public class ClientSecurity {
  private final String clusterName;
  private MaprSaslClient saslClient;

  /** For the current cluster. */
  public ClientSecurity() throws MapRClientSecurityException {
    try {
      this.clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    } catch (CLDBRpcCommonUtilsException e) {
      throw new MapRClientSecurityException(e.getMessage(), e);
    }
  }

  public ClientSecurity(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public boolean isClusterNameValid() {
    try {
      return CLDBRpcCommonUtils.getInstance().getClusterNames().contains(clusterName);
    } catch (CLDBRpcCommonUtilsException e) {
      return false;
    }
  }

  public String getUserTicketAndKeyFileLocation() {
    return MapRLoginHttpsClient.getTicketFile().getPath();
  }

  public boolean hasValidTicket() {
    try {
      return new MapRLoginHttpsClient().authenticateIfNeeded(clusterName) != null;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * The Base64 challenge for the server: the user's ticket and an encrypted random secret.
   */
  public String generateChallenge() throws MapRClientSecurityException {
    try {
      saslClient = new MaprSaslClient(Collections.singletonMap("ClusterName", clusterName), null);
      return new String(saslClient.evaluateChallenge(new byte[0]), StandardCharsets.UTF_8);
    } catch (SaslException e) {
      throw new MapRClientSecurityException("Cannot generate a challenge for cluster " + clusterName
          + ": " + reason(e), e);
    }
  }

  /**
   * Checks that the server's Base64 answer returns the secret of the last challenge.
   */
  public void validateServerResponseToChallenge(String response) throws MapRClientSecurityException {
    if (saslClient == null) {
      throw new MapRClientSecurityException("No challenge was generated");
    }
    try {
      saslClient.evaluateChallenge(response.getBytes(StandardCharsets.UTF_8));
    } catch (SaslException e) {
      throw new MapRClientSecurityException("Invalid server response: " + reason(e), e);
    }
  }

  /** The message of e, with its cause's where it wraps one. */
  private static String reason(SaslException e) {
    return e.getCause() == null ? e.getMessage() : e.getMessage() + ": " + e.getCause().getMessage();
  }
}
