/*
 * Tests the SASL mechanism that the provider registers, through the standard Sasl factories.
 * Clients and servers are built with property maps and driven through the three-step exchange in
 * handshake. The tests then check negotiated properties, wrap/unwrap in both directions, cluster
 * selection and the ways either side refuses. setUp writes two clusters into a class-wide
 * temporary conf folder and adds the provider once. Tests that change system properties or
 * clusters.conf put them back in finally, because the folder and the properties outlive each test.
 */
package com.galvitor.security.maprsasl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.AuthenticationReqFull;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.security.ClusterSetup;
import com.galvitor.security.callback.MaprSaslCallbackHandler;
import com.google.protobuf.ByteString;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaprSaslTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static final String MECH = MapRSaslConst.MECHANISM_NAME;

  private static CredentialsMsg user(String name) {
    return CredentialsMsg.newBuilder().setUserName(name).setUid(1000).addGids(1000).build();
  }

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty(CLDBRpcCommonUtils.CONF_DIR_PROPERTY, tmp.getRoot().getPath());
    ClusterSetup.writeCluster("current.cluster", user("alice"), 3600);
    ClusterSetup.writeCluster("other.cluster", user("bob"), 3600);
    java.security.Security.addProvider(new MaprSaslProvider());
  }

  @AfterClass
  public static void tearDown() {
    System.clearProperty(CLDBRpcCommonUtils.CONF_DIR_PROPERTY);
  }

  /**
   * Reads arguments as key, value pairs; an odd count makes kv[i + 1] run past the end and throw.
   */
  private static Map<String, String> props(String... kv) {
    Map<String, String> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put(kv[i], kv[i + 1]);
    }
    return m;
  }

  /**
   * No authorisation id and no callback handler: the client finds its ticket from the conf folder
   * and the properties alone.
   */
  private static SaslClient client(Map<String, String> props) throws SaslException {
    return Sasl.createSaslClient(new String[] {MECH}, null, "test", "127.0.0.1", props, null);
  }

  private static SaslServer server(String qop) throws SaslException {
    return Sasl.createSaslServer(MECH, "test", "127.0.0.1", props(Sasl.QOP, qop), new MaprSaslCallbackHandler());
  }

  /**
   * Message order: the client's first message comes from an empty challenge and the server answers
   * it. The client's reply to that answer must be empty, and the server's evaluation of that empty
   * reply must return null, meaning no further challenge. Any other result fails the handshake.
   */
  private static void handshake(SaslClient c, SaslServer s) throws SaslException {
    byte[] answer = s.evaluateResponse(c.evaluateChallenge(new byte[0]));
    assertArrayEquals(new byte[0], c.evaluateChallenge(answer));
    assertNull(s.evaluateResponse(new byte[0]));
  }

  @Test
  public void handshakeAndWrap() throws Exception {
    SaslClient c = client(props(Sasl.QOP, "auth-conf"));
    SaslServer s = server("auth-conf");
    try {
      // Wrapping before the handshake completes must throw IllegalStateException.
      c.wrap(new byte[] {1}, 0, 1);
      fail();
    } catch (IllegalStateException expected) {
    }
    handshake(c, s);
    assertTrue(c.isComplete() && s.isComplete());
    assertEquals("alice", s.getAuthorizationID());
    assertEquals("auth-conf", s.getNegotiatedProperty(Sasl.QOP));
    assertEquals("auth-conf", c.getNegotiatedProperty(Sasl.QOP));
    assertEquals("65536", s.getNegotiatedProperty(Sasl.MAX_BUFFER));
    // The raw send size is 65536 - 28 = 65508, 28 bytes below the negotiated maximum buffer.
    assertEquals("65508", s.getNegotiatedProperty("javax.security.sasl.rawsendsize"));
    // Offset 1 and length 3 wrap only {1, 2, 3}, skipping the leading 9, and the server unwraps
    // exactly those bytes.
    byte[] sealed = c.wrap(new byte[] {9, 1, 2, 3}, 1, 3);
    assertArrayEquals(new byte[] {1, 2, 3}, s.unwrap(sealed, 0, sealed.length));
    sealed = s.wrap(new byte[] {4}, 0, 1);
    assertArrayEquals(new byte[] {4}, c.unwrap(sealed, 0, sealed.length));
  }

  @Test
  public void clusterChoice() throws Exception {
    // Bob's ticket for the other cluster is sealed with that cluster's key: the server refuses it.
    SaslClient c = client(props(Sasl.QOP, "auth", "ClusterName", "other.cluster"));
    // The other cluster's first message is already refused by the server at its first step.
    assertServerRefuses(c.evaluateChallenge(new byte[0]));

    // Server-ticket mode takes the current cluster's server ticket, without the user's tickets.
    System.setProperty(MaprSecurityLoginModule.USE_SERVER_TICKET_PROPERTY, "true");
    // An empty ticket file leaves no user tickets, so a successful handshake can only come from
    // the server ticket.
    System.setProperty("galvitor.ticket.file", tmp.newFile("empty").getPath());
    try {
      SaslServer s = server("auth");
      handshake(client(Collections.<String, String>emptyMap()), s);
      assertEquals("alice", s.getAuthorizationID());
    } finally {
      System.clearProperty(MaprSecurityLoginModule.USE_SERVER_TICKET_PROPERTY);
      System.clearProperty("galvitor.ticket.file");
    }
    try {
      // An unknown cluster fails on the client side, before anything is sent.
      client(props(Sasl.QOP, "auth", "ClusterName", "unknown.cluster")).evaluateChallenge(new byte[0]);
      fail();
    } catch (SaslException expected) {
    }
  }

  private static void assertServerRefuses(byte[] first) {
    try {
      server("auth").evaluateResponse(first);
      fail();
    } catch (SaslException expected) {
    }
  }

  @Test
  public void refusals() throws Exception {
    byte[] first = client(props(Sasl.QOP, "auth")).evaluateChallenge(new byte[0]);
    // The client's first message is the Base64 of an AuthenticationReqFull message, so its fields
    // can be edited and re-encoded.
    AuthenticationReqFull req = AuthenticationReqFull.parseFrom(Base64.decodeBase64(first));
    byte[] secret = req.getEncryptedRandomSecret().toByteArray();
    // Flipping one bit of the encrypted secret must make the server refuse the request.
    secret[secret.length - 1] ^= 1;
    assertServerRefuses(Base64.encodeBase64(req.toBuilder().setEncryptedRandomSecret(ByteString.copyFrom(secret))
        .build().toByteArray()));
    // An empty first message is refused as well.
    assertServerRefuses(new byte[0]);
    try {
      server("bogus").evaluateResponse(first);
      fail();
    } catch (SaslException expected) {
      // The QOP value is only rejected when the server evaluates, and the reason sits in the
      // exception's cause.
      assertTrue(expected.getCause().getMessage().contains("Invalid QOP"));
    }
    // A non-numeric maximum buffer makes the factory produce no server, so createSaslServer
    // returns null.
    assertNull(Sasl.createSaslServer(MECH, "test", "127.0.0.1", props(Sasl.MAX_BUFFER, "64k"),
        new MaprSaslCallbackHandler()));
    // Other settings without a QOP leave the server at "auth".
    SaslServer plain = Sasl.createSaslServer(MECH, "test", "127.0.0.1", props(Sasl.MAX_BUFFER, "65536"),
        new MaprSaslCallbackHandler());
    handshake(client(props(Sasl.QOP, "auth")), plain);
    assertEquals("auth", plain.getNegotiatedProperty(Sasl.QOP));

    // A negative lifetime writes a ticket that has already expired, and the client refuses to
    // start with it.
    ClusterSetup.writeCluster("expired.cluster", user("carol"), -60);
    try {
      client(props(Sasl.QOP, "auth", "ClusterName", "expired.cluster")).evaluateChallenge(new byte[0]);
      fail();
    } catch (SaslException expected) {
    }
    // The server ticket is not checked by the login client: the mechanism itself refuses it.
    System.setProperty(MaprSecurityLoginModule.USE_SERVER_TICKET_PROPERTY, "true");
    java.io.File clusters = new java.io.File(tmp.getRoot(), "clusters.conf");
    byte[] saved = java.nio.file.Files.readAllBytes(clusters.toPath());
    // Keeps the original bytes so finally can restore the file, then lists only the expired
    // cluster, so the server-ticket path picks up its expired ticket.
    java.nio.file.Files.write(clusters.toPath(), "expired.cluster\n".getBytes());
    try {
      client(props(Sasl.QOP, "auth")).evaluateChallenge(new byte[0]);
      fail();
    } catch (SaslException expected) {
      assertTrue(expected.getMessage().contains("Expired"));
    } finally {
      java.nio.file.Files.write(clusters.toPath(), saved);
      System.clearProperty(MaprSecurityLoginModule.USE_SERVER_TICKET_PROPERTY);
    }
  }
}
