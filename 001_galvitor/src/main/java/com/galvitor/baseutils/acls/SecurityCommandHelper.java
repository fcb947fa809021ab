/*
 * Defines the bit masks for cluster and security-policy ACL actions and turns a mask into action
 * names. formatActionMask picks one of four name tables by object type and shortNames, then tests
 * bits from 0 upward. The index of a name in each table must therefore equal the shift of its mask
 * constant. Every object type other than cluster uses the policy tables.
 */
package com.galvitor.baseutils.acls;

import com.galvitor.fs.cldb.proto.CLDBProto.SecureObjectType;
import java.util.ArrayList;
import java.util.List;

/**
 * The action bits of cluster and security-policy ACLs, and their names.
 */
public class SecurityCommandHelper {
  public static final int CLUSTER_LOGIN_MASK = 1 << 0;
  public static final int CLUSTER_START_STOP_MASK = 1 << 1;
  public static final int CLUSTER_CREATE_VOLUME_MASK = 1 << 2;
  public static final int CLUSTER_ADMIN_MASK = 1 << 3;
  public static final int CLUSTER_FULL_CONTROL_MASK = 1 << 4;

  public static final int SECURITY_POLICY_READ_MASK = 1 << 0;
  public static final int SECURITY_POLICY_ADMIN_MASK = 1 << 1;
  public static final int SECURITY_POLICY_FULL_CONTROL_MASK = 1 << 2;

  /**
   * Entry i of each table names the bit 1 << i, so a reordered table reports wrong actions.
   */
  private static final String[] CLUSTER_SHORT = {"login", "ss", "cv", "a", "fc"};
  private static final String[] CLUSTER_LONG = {"login", "start-stop", "create-volume", "admin", "full-control"};
  private static final String[] POLICY_SHORT = {"r", "a", "fc"};
  private static final String[] POLICY_LONG = {"read", "admin", "full-control"};

  /**
   * The names of the actions whose bits are set in mask, lowest bit first; shortNames picks the
   * short form.
   */
  public static List<String> formatActionMask(int mask, SecureObjectType objectType, boolean shortNames) {
    String[] names;
    if (objectType == SecureObjectType.OBJECT_TYPE_CLUSTER) {
      names = shortNames ? CLUSTER_SHORT : CLUSTER_LONG;
    } else {
      names = shortNames ? POLICY_SHORT : POLICY_LONG;
    }
    List<String> actions = new ArrayList<>();
    // Only bits below the table length are tested, so a cluster mask of 9 gives login and a, while
    // a policy mask of 9 gives only r.
    for (int bit = 0; bit < names.length; bit++) {
      if ((mask & (1 << bit)) != 0) {
        actions.add(names[bit]);
      }
    }
    return actions;
  }
}
