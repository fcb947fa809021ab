/*
 * Starts an in-memory LDAP directory on a loopback port, with one bind account and two people
 * entries, only one of which has a mail attribute. It then checks LDAPUtil.getEmailAddress against
 * that directory using settings built from Properties. The cases are: a direct server and port
 * with a bind or anonymously, a conf file that supplies the URI and base, and missing settings, an
 * unreadable file or a refused port, each of which must give null. The server is shared by the
 * whole class and stopped after it, while each test gets its own temporary folder.
 */
package com.galvitor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDAPUtilTest {
  private static InMemoryDirectoryServer server;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startServer() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    // Port 0 lets the listener take any free port; props() reads it back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("127.0.0.1"), 0, null));
    // A null schema turns off schema checking, so the sparse entries below are accepted.
    config.setSchema(null);
    server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    server.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
        "uid: alice", "cn: Alice", "sn: A", "mail: alice@example.com");
    server.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
        "uid: bob", "cn: Bob", "sn: B");
    // Listening starts only after every entry is added, so no lookup can see a partial tree.
    server.startListening();
  }

  @AfterClass
  public static void stopServer() {
    // True also closes connections that are still open.
    server.shutDown(true);
  }

  /**
   * Builds a fresh set on each call, so a test can remove or change keys without affecting the
   * others.
   */
  private static Properties props() {
    Properties p = new Properties();
    p.setProperty(LDAPUtil.ParamLdapServer, "127.0.0.1");
    p.setProperty(LDAPUtil.ParamLdapPort, Integer.toString(server.getListenPort()));
    p.setProperty(LDAPUtil.ParamLdapBaseDn, "dc=example,dc=com");
    p.setProperty(LDAPUtil.ParamLdapBindDn, "cn=admin");
    p.setProperty(LDAPUtil.ParamLdapBindDnPasswd, "secret");
    p.setProperty(LDAPUtil.ParamLdapUidAttrib, "uid");
    p.setProperty(LDAPUtil.ParamLdapMailAttrib, "mail");
    return p;
  }

  @Test
  public void serverAndPortWithBindAndAnonymous() throws Exception {
    assertEquals("alice@example.com", LDAPUtil.getEmailAddress(props(), "alice", true));
    Properties anonymous = props();
    anonymous.setProperty(LDAPUtil.ParamLdapAuthEnabled, "false");
    // Anonymous access still finds the mail address once auth is disabled and no bind DN is given.
    anonymous.remove(LDAPUtil.ParamLdapBindDn);
    assertEquals("alice@example.com", LDAPUtil.getEmailAddress(anonymous, "alice", true));
    assertNull(LDAPUtil.getEmailAddress(props(), "nobody", true));
    // An entry that exists but has no mail attribute gives null, just like a missing user.
    assertNull(LDAPUtil.getEmailAddress(props(), "bob", true));
  }

  @Test
  public void confFile() throws Exception {
    File conf = tmp.newFile("ldap.conf");
    try (FileWriter w = new FileWriter(conf)) {
      // The file supplies the URI, with host and port, and the BASE in its own KEY value line
      // format.
      w.write("URI ldap://127.0.0.1:" + server.getListenPort() + "/\nBASE dc=example,dc=com\n");
    }
    Properties p = props();
    // The server setting is removed, so the address can only come from the conf file.
    p.remove(LDAPUtil.ParamLdapServer);
    p.setProperty(LDAPUtil.ParamLdapUseConf, "1");
    p.setProperty(LDAPUtil.ParamLdapConfPath, conf.getPath());
    // The bind settings hold on this path too.
    assertEquals("alice@example.com", LDAPUtil.getEmailAddress(p, "alice", true));
  }

  @Test
  public void missingOrBadSettingsGiveNull() throws Exception {
    // Dropping any one of these keys must give null rather than an exception.
    for (String key : new String[] {LDAPUtil.ParamLdapServer, LDAPUtil.ParamLdapBaseDn,
        LDAPUtil.ParamLdapBindDn, LDAPUtil.ParamLdapUidAttrib, LDAPUtil.ParamLdapMailAttrib}) {
      Properties p = props();
      p.remove(key);
      assertNull(key, LDAPUtil.getEmailAddress(p, "alice", true));
    }
    Properties unreadable = props();
    unreadable.setProperty(LDAPUtil.ParamLdapUseConf, "1");
    unreadable.setProperty(LDAPUtil.ParamLdapConfPath, new File(tmp.getRoot(), "absent").getPath());
    assertNull(LDAPUtil.getEmailAddress(unreadable, "alice", true));

    Properties refused = props();
    int freePort;
    // Binding port 0 and then closing the socket yields a port with nothing listening, so the
    // connection is refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      freePort = s.getLocalPort();
    }
    refused.setProperty(LDAPUtil.ParamLdapPort, Integer.toString(freePort));
    assertNull(LDAPUtil.getEmailAddress(refused, "alice", true));
  }
}
