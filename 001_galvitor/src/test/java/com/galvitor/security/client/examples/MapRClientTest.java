/*
 * Runs the command-line client's main against a REST server on a loopback port and checks what
 * each command prints. Cluster files are written into a temporary conf folder. The test first
 * shows that nothing gets through while the server's certificate is not trusted. It then trusts
 * the server's keystore and checks four cases: a host-name mismatch is refused, a token is
 * obtained, the token authorises a call, and a ticket from another cluster draws the server's own
 * refusal reason. All system properties it sets are cleared in finally.
 */
package com.galvitor.security.client.examples;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.rest.RestServer;
import com.galvitor.security.ClusterSetup;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapRClientTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Captures everything main prints by swapping System.out for an auto-flushing stream over a byte
   * buffer. The finally restores the old stream even when main throws, so later output is not lost
   * into the buffer.
   */
  private static String run(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      MapRClient.main(args);
    } finally {
      System.setOut(old);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void handshakeTokenAndCallAgainstTheRestHandler() throws Exception {
    // Must come before writeCluster and the server start. It is cleared in finally so other tests
    // don't inherit this folder.
    System.setProperty(CLDBRpcCommonUtils.CONF_DIR_PROPERTY, tmp.getRoot().getPath());
    ClusterSetup.writeCluster("my.cluster",
        CredentialsMsg.newBuilder().setUserName("alice").setUid(1000).addGids(1000).build(), 3600);
    // Port 0 lets the server pick any free port; getPort reads the one it actually bound.
    Server server = RestServer.start(0);
    try {
      String base = "https://127.0.0.1:" + RestServer.getPort(server) + "/rest/";
      // Without the server's certificate in the trust store, neither the handshake nor a call goes out.
      assertFalse(run("gettoken", "-url", base + "login").contains("Obtained token"));
      // A hand-made token; with no trusted certificate the request never reaches the handler, so
      // the echoed "user=" text is absent.
      assertFalse(run("exec", "-url", base + "node/list", "-token", "\"u=alice\"").contains("user="));
      // From here the TLS handshake can succeed, because the trust store is the server's own
      // keystore.
      System.setProperty("javax.net.ssl.trustStore", RestServer.keystore().getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      // A host name that the certificate does not name is refused.
      String got = run("challengeresponse", "-url", base.replace("127.0.0.1", "localhost") + "login");
      assertFalse(got, got.contains("Obtained Base-64 encoded response"));
      got = run("gettoken", "-url", base + "login");
      // 16 is the length of "Obtained token: ". If the marker is missing, indexOf gives -1 and the
      // cut starts at 15, so the next assertion fails and prints the whole output.
      String token = got.substring(got.indexOf("Obtained token: ") + 16).trim();
      assertTrue(got, token.startsWith("\"u=alice&"));
      // The handler echoes the authenticated user and the request path, which proves the token was
      // accepted.
      assertTrue(run("exec", "-url", base + "node/list", "-token", token).contains("user=alice path=/rest/node/list"));
      // Another cluster's ticket is sealed with another server key: the server gives its reason.
      ClusterSetup.writeCluster("other.cluster",
          CredentialsMsg.newBuilder().setUserName("bob").setUid(1001).build(), 3600);
      // -cluster makes the client use the other cluster's ticket against this server.
      got = run("challengeresponse", "-cluster", "other.cluster", "-url", base + "login");
      assertTrue(got, got.contains("Exception in server: Bad server key"));
    } finally {
      server.stop();
      System.clearProperty(CLDBRpcCommonUtils.CONF_DIR_PROPERTY);
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }
}
