package org.apache.hadoop.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * An implementation of {@link LdapGroupsMapping} that supports failover if
 * there is more than one LDAP server that could be used.
 * An LDAP Context is made for each configured LDAP URL, the list of
 * contexts is shuffled, and the contexts are then used in turn.
 *
 * This implementation has the same config as LdapGroupsMapping, where
 *    hadoop.security.group.mapping.ldap.url
 * may hold a comma-separated list of URLs.
 */
public class MultiLdapGroupsMapping extends LdapGroupsMapping {

  private static final Log LOG = LogFactory.getLog(
          MultiLdapGroupsMapping.class);

  // Filled once in setConf
  private final List<DirContext> ctxs = new ArrayList<>(5);

  private int lastIndex = -1;
  private int currentIndex = -1;

  @Override
  DirContext getDirContext() throws NamingException {

    if (ctxs.size() == 0) {
      LOG.error("LDAP Contexts never initialized");
      throw new NamingException("LDAP Contexts never initialized");
    }

    // This is a round robin over the shuffled contexts: with three contexts, successive calls
    // return indexes 0, 1, 2, 0, 1.
    currentIndex++;
    if (currentIndex == ctxs.size()) {
      currentIndex = 0;
    } else if (lastIndex == -1){
      lastIndex = 0;
    }
    return ctxs.get(currentIndex);
  }

  @Override
  public synchronized void setConf(Configuration conf) {
    super.setConf(conf);

    String[] ldapUrls = conf.getStrings("hadoop.security.group.mapping.ldap.url");

    // A URL whose context fails gets none; the later URLs are still tried.
    for (String url : ldapUrls) {
      try {
        Hashtable<String, String> env = getDirContextEnv();
        env.put(Context.PROVIDER_URL, url);
        DirContext ctx = new InitialDirContext(env);
        ctxs.add(ctx);
      } catch (NamingException e) {
        LOG.warn("LDAP Context invalidate:" + e.getMessage());
      }
    }

    // The shuffle lets each instance begin its rotation at a randomly chosen server rather than
    // always the first configured URL.
    Collections.shuffle(ctxs);
  }
}
