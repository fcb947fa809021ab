/*
 * Looks up a user's email address in an LDAP directory, using settings read from a Properties
 * object. getEmailAddress first works out the server URI and base DN, either from a separate
 * properties file named by conf.path or from the server, port and ssl settings. It then checks the
 * bind and attribute settings, opens a JNDI context and searches the subtree under the base DN for
 * the user. Missing settings, a failed connection and a failed search are logged and yield null.
 */
package com.galvitor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPUtil {
  /**
   * Every key below starts with this prefix; each constant is the full key looked up in the
   * Properties passed to getEmailAddress.
   */
  public static final String LDAP_PARAM_PREFIX = "mapr.ldap.";
  public static final String ParamLdapUseConf = LDAP_PARAM_PREFIX + "useconf";
  public static final String ParamLdapConfPath = LDAP_PARAM_PREFIX + "conf.path";
  public static final String ParamLdapServer = LDAP_PARAM_PREFIX + "server";
  public static final String ParamLdapPort = LDAP_PARAM_PREFIX + "port";
  public static final String ParamLdapSslRequired = LDAP_PARAM_PREFIX + "sslrequired";
  public static final String ParamLdapBindDn = LDAP_PARAM_PREFIX + "binddn";
  public static final String ParamLdapBindDnPasswd = LDAP_PARAM_PREFIX + "binddnpasswd";
  public static final String ParamLdapBaseDn = LDAP_PARAM_PREFIX + "basedn";
  public static final String ParamLdapUidAttrib = LDAP_PARAM_PREFIX + "attribute.uid";
  public static final String ParamLdapMailAttrib = LDAP_PARAM_PREFIX + "attribute.mail";
  public static final String ParamLdapAuthEnabled = LDAP_PARAM_PREFIX + "auth.enabled";
  private static final Logger LOG = LoggerFactory.getLogger(LDAPUtil.class);

  /**
   * Returns the mail attribute of the entry whose uid attribute equals user. Returns null when a
   * required setting is missing, the server cannot be reached, the search fails or no entry
   * matches.
   */
  public static String getEmailAddress(Properties prop,String user, boolean type) throws IOException {
    String server = null;
    String port = null;
    String useConf = null;
    String uri = null;
    String uidAttrib = null;
    String mailAttrib = null;
    String baseDn = null;
    String bindDn = null;
    String bindDnPasswd = null;
    String ldapFile = null;

    Hashtable<String, String> env = null;
    // Authentication is on when the key is absent. After trimming, any value other than "true"
    // (case-insensitive) turns it off; then no bind DN is required and no security settings go
    // into the environment.
    boolean ldapAuthEnable = (Boolean.parseBoolean(prop.getProperty(ParamLdapAuthEnabled,"true").trim()));
    if (LOG.isDebugEnabled()) {
      LOG.debug("LDAP authentication enabled "+ldapAuthEnable);
    }

    useConf = prop.getProperty(ParamLdapUseConf);
    // useconf must parse as an integer, or NumberFormatException is thrown. A value above 0 takes
    // URI and BASE from the file at conf.path, and the server, port and ssl settings are not read.
    if (useConf != null && Integer.valueOf(useConf) > 0) {
      ldapFile = prop.getProperty(ParamLdapConfPath);
      if (ldapFile == null || ldapFile.isEmpty()) {
        LOG.error("Conf path not defined ");
        return null;
      }
      Properties ldapProp = new Properties();

      // The conf file is parsed as Java properties, so it must hold the keys URI and BASE in
      // key=value or key value form.
      try (FileInputStream in = new FileInputStream(ldapFile)) {
        ldapProp.load(in);
      } catch (IOException e) {
        LOG.error("Could not open conf file: " + ldapFile + " " + e.getLocalizedMessage());
        return null;
      }

      uri = ldapProp.getProperty("URI");
      if (uri == null || uri.isEmpty()) {
        LOG.error("Could not fetch URI from conf file " + ldapFile);
        return null;
      }
      baseDn = ldapProp.getProperty("BASE");
      if (baseDn == null || baseDn.isEmpty()) {
        LOG.error("Could not fetch BaseDn from conf file " + ldapFile);
        return null;
      }
    }
    else {
      server = prop.getProperty(ParamLdapServer);
      if (server == null || server.isEmpty()) {
        LOG.error("Server not defined ");
        return null;
      }
      baseDn = prop.getProperty(ParamLdapBaseDn);
      if (baseDn == null || baseDn.isEmpty()) {
        LOG.error("BaseDn not defined ");
        return null;
      }
      // sslrequired must parse as an integer. 0, the default, means plain ldap on port 389; any
      // other value means ldaps on port 636 unless port is set.
      int ssl = Integer.valueOf(prop.getProperty(ParamLdapSslRequired, "0"));
      port = prop.getProperty(ParamLdapPort);
      if (port != null && !port.isEmpty()) {
        port = prop.getProperty(ParamLdapPort);
      } else {
        port = (ssl == 0) ? "389" : "636";
      }
      String protocol = (ssl == 0) ? "ldap" : "ldaps";
      uri = protocol + "://" + server + ":" + port + "/";
    }

    bindDn = prop.getProperty(ParamLdapBindDn);
    // A bind DN is required only when authentication is enabled. The password may be empty, in
    // which case no credentials are sent.
    if (ldapAuthEnable && (bindDn == null || bindDn.isEmpty())) {
      LOG.error("BindDn not defined ");
      return null;
    }
    bindDnPasswd = prop.getProperty(ParamLdapBindDnPasswd);
    uidAttrib = prop.getProperty(ParamLdapUidAttrib);
    if (uidAttrib == null || uidAttrib.isEmpty()) {
      LOG.error("Uid Attribute not defined ");
      return null;
    }
    mailAttrib = prop.getProperty(ParamLdapMailAttrib);
    if (mailAttrib == null || mailAttrib.isEmpty()) {
      LOG.error("Mail Attribute not defined ");
      return null;
    }

    // The environment holds the LDAP context factory and the URI, plus simple authentication with
    // the bind DN when it is enabled.
    env = new Hashtable<String, String>(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, uri);
    if (ldapAuthEnable) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, bindDn);
      if (bindDnPasswd != null && !bindDnPasswd.isEmpty())
        env.put(Context.SECURITY_CREDENTIALS, bindDnPasswd);
    }
    InitialDirContext ctx = null;
    NamingEnumeration<SearchResult> answer = null;

    try {
      // Creating the context connects to the server, and binds when authentication is on; any
      // failure here, including a rejected bind, returns null.
      ctx = new InitialDirContext(env);
    } catch(Exception e) {
      LOG.error("Problem connecting to LDAP server:" + e.getLocalizedMessage());
      return null;
    }

    // the user name is passed as a filter argument so that it gets escaped
    String filter = "("+ uidAttrib + "={0})";
    // Only the mail attribute is requested, so each result carries just that value.
    String[] searchAttrs = { mailAttrib };
    SearchControls constraints = new SearchControls();
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // The limit is in milliseconds.
    constraints.setTimeLimit(30000);
    constraints.setReturningAttributes(searchAttrs);
    String email = null;

    try {
      answer = ctx.search(baseDn, filter, new Object[] { user }, constraints);
      // When several entries match, each one overwrites email, so the last entry returned wins.
      while (answer.hasMore()) {
        SearchResult ldapResult = answer.next();
        Attribute emailAttr = ldapResult.getAttributes().get(mailAttrib);
        // An entry without the mail attribute has no email address.
        email  = emailAttr == null ? null : (String)emailAttr.get();
      }
      ctx.close();
    } catch(NamingException e) {
      LOG.error("Problem fetching Email for user "+ user +" from LDAP server:" + e.getLocalizedMessage());
      return null;
    }

    return email;
  }
}
