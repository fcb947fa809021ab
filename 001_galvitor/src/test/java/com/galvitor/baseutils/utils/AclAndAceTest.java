/*
 * Exercises the access-control helpers. Volume ACLs are turned into boolean access expressions,
 * and those expressions are parsed into postfix. Volume, file and DB/stream ACE sets are merged,
 * and policy ACEs are expanded and compacted. ACL entries are merged, purged and printed, and the
 * policy-server permission checks are run, including the root rules. Audit operation names and a
 * list sorter that caches results for a refresh window are also covered. The tests build protobuf
 * messages through the small helpers at the top. The permission test drives one shared manager,
 * changing its settings step by step.
 */
package com.galvitor.baseutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.DBStreamAccessType;
import com.galvitor.fs.proto.Common.FSAccessType;
import com.galvitor.fs.proto.Common.SecurityPolicyProperties;
import com.galvitor.fs.proto.Common.VolumeAceEntry;
import com.galvitor.fs.proto.Common.VolumeAces;
import com.galvitor.fs.proto.Common.VolumeActions;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.SecurityPrincipal;
import com.galvitor.security.UnixUserGroupHelper;
import com.google.protobuf.ByteString;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class AclAndAceTest {
  /**
   * The top bit of a principal id marks a group. For example, 7 | GROUP_BIT becomes g:7 in
   * expressions, and GROUP_BIT alone is the group with id 0.
   */
  private static final int GROUP_BIT = 1 << 31;

  /**
   * An ACL entry holds allow and deny bit masks for one principal id.
   */
  private static AclEntry entry(int princId, int allow, int deny) {
    return AclEntry.newBuilder().setPrincipal(SecurityPrincipal.newBuilder().setPrincId(princId))
        .setAllow(allow).setDeny(deny).build();
  }

  private static AccessControlList acl(AclEntry... entries) {
    return AccessControlList.newBuilder().addAllAcl(Arrays.asList(entries)).build();
  }

  /**
   * Builds credentials with a uid and any number of group ids; creds(20, 11) is uid 20 in group
   * 11.
   */
  private static CredentialsMsg creds(int uid, int... gids) {
    CredentialsMsg.Builder b = CredentialsMsg.newBuilder().setUid(uid);
    for (int gid : gids) {
      b.addGids(gid);
    }
    return b.build();
  }

  private static ByteString utf8(String s) {
    return ByteString.copyFromUtf8(s);
  }

  @Test
  public void volumeAclToAcesAndPostfix() throws IOException {
    // Each volume action is the bit at its enum number in the allow mask.
    int dump = 1 << VolumeActions.VolumeDump.getNumber();
    int modify = 1 << VolumeActions.VolumeModify.getNumber();
    // Principal -1 appears as p. Each action's expression ORs, in entry order, the principals
    // allowed it. So dump gets u:5 and g:7, and modify gets u:5 and p, both in postfix.
    VolumeAces aces = AceUtil.volumeAclToVolumeAces(acl(entry(5, dump | modify, 0),
        entry(7 | GROUP_BIT, dump, 0), entry(-1, modify, 0)));
    Map<VolumeActions, String> byAction = new HashMap<>();
    for (VolumeAceEntry e : aces.getAcesList()) {
      byAction.put(e.getAccessType(), e.getExpr().toStringUtf8());
    }
    assertEquals("u:5 g:7 |", byAction.get(VolumeActions.VolumeDump));
    assertEquals("u:5 p |", byAction.get(VolumeActions.VolumeModify));
    // An action gets an ACE only if some entry allows it, so only two map entries exist.
    assertEquals(2, byAction.size());

    // & binds tighter than |. So u:1|g:2&p groups as u:1 | (g:2 & p), and the & comes out before
    // the |.
    assertEquals("u:1 g:2 p & |", AceHelper.toPostfix("u:1|g:2&p"));
    // Parentheses override precedence, and ! applies to the operand or group after it.
    assertEquals("u:1 g:2 | p ! &", AceHelper.toPostfix("(u:1 | g:2) & !p"));
    assertEquals("u:1 ! u:2 ! &", AceHelper.toPostfix("!u:1 & !u:2"));
    // Each of these strings has a missing operand, an unmatched bracket, two operands with no
    // operator, an unknown token, nothing at all, or an operator in the wrong place. Each must
    // raise IOException.
    for (String bad : new String[] {"u:1|", "(u:1", "u:1)", "u:1 g:2", "x:1", "", "& u:1 u:2",
        "u:1 u:2 &", "u:1 (| u:2)", "u:1 ! & u:2"}) {
      try {
        AceHelper.toPostfix(bad);
        // Reaching this line means the bad string parsed, and fail reports which one.
        fail(bad);
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void mergesKeepNewerEntries() {
    VolumeAceEntry oldDump = VolumeAceEntry.newBuilder().setAccessType(VolumeActions.VolumeDump).setExpr(utf8("u:1")).build();
    VolumeAceEntry newDump = VolumeAceEntry.newBuilder().setAccessType(VolumeActions.VolumeDump).setExpr(utf8("u:2")).build();
    VolumeAceEntry restore = VolumeAceEntry.newBuilder().setAccessType(VolumeActions.VolumeRestore).setExpr(utf8("p")).build();
    // The second set wins per access type, so the newer dump replaces the old one. Restore stays
    // because only the old set has it. The policy ids come from the new set alone, and the enforce
    // flag stays true even though the new set does not set it.
    VolumeAces merged = AceUtil.mergeVolumeAces(
        VolumeAces.newBuilder().addAces(oldDump).addAces(restore).addPolicyIds(3).setEnforceAces(true).build(),
        VolumeAces.newBuilder().addAces(newDump).addPolicyIds(4).build());
    assertEquals(2, merged.getAcesCount());
    assertTrue(merged.getAcesList().contains(newDump));
    assertEquals(Collections.singletonList(4), merged.getPolicyIdsList());
    assertTrue(merged.getEnforceAces());
    VolumeAces only = VolumeAces.newBuilder().addAces(restore).build();
    // With no old set, the new set comes back as the very same instance.
    assertSame(only, AceUtil.mergeVolumeAces(null, only));

    Common.FileACE read1 = Common.FileACE.newBuilder().setAccessType(FSAccessType.AceRead).setBoolExp(utf8("u:1")).build();
    Common.FileACE read2 = Common.FileACE.newBuilder().setAccessType(FSAccessType.AceRead).setBoolExp(utf8("u:2")).build();
    // File ACEs follow the same rule: the newer read expression replaces the older one.
    Common.FileACEs files = AceUtil.mergeFileAces(Common.FileACEs.newBuilder().addAces(read1).build(),
        Common.FileACEs.newBuilder().addAces(read2).build());
    assertEquals(Collections.singletonList(read2), files.getAcesList());

    Common.DBStreamAceEntry db1 = Common.DBStreamAceEntry.newBuilder().setAccessType(DBStreamAccessType.AceReadDB).setExpr(utf8("p")).build();
    Common.DBStreamAceEntry db2 = Common.DBStreamAceEntry.newBuilder().setAccessType(DBStreamAccessType.AceWriteDB).setExpr(utf8("p")).build();
    // Different DB access types do not collide, so both entries remain.
    assertEquals(2, AceUtil.mergeDbStreamAces(Collections.singletonList(db1), Collections.singletonList(db2)).size());
  }

  @Test
  public void expandThenCompactGivesReadWriteAcesBack() {
    SecurityPolicyProperties props = SecurityPolicyProperties.newBuilder().setPolicyName("pol")
        .setReadAces(utf8("u:1")).setWriteAces(utf8("g:2")).build();
    // Expansion moves the read and write expressions into per-operation ACEs: seven file ACEs and
    // three DB/stream ACEs. It also clears the read field.
    SecurityPolicyProperties expanded = AceUtil.expandSecurityPolicyAces(props);
    assertFalse(expanded.hasReadAces());
    assertEquals(7, expanded.getFileAces().getAcesCount());
    assertEquals(3, expanded.getDbStreamAcesCount());
    // Compacting the expanded form gives back the original message exactly, so for this input the
    // two calls undo each other.
    assertEquals(props, AceUtil.compactSecurityPolicyAces(expanded));
  }

  @Test
  public void aclMergePurgeAndString() {
    // Entries for the same principal merge, so uid 0 ends with allow mask 3. Uid 99999 from the
    // first ACL and the group-0 entry from the second are kept, three entries in all.
    AccessControlList merged = AclUtil.mergeAcls(acl(entry(0, 1, 0), entry(99999, 1, 0)),
        acl(entry(0, 3, 0), entry(GROUP_BIT, 0, 0))).build();
    assertEquals(3, merged.getAcl(0).getAllow());
    assertEquals(3, merged.getAclCount());
    // The group-0 entry allows and denies nothing, which counts as empty. A null ACL reports no
    // empty entries.
    assertTrue(AclUtil.hasEmptyAcls(merged));
    assertFalse(AclUtil.hasEmptyAcls(null));
    // Purging drops only that empty entry and leaves two.
    AccessControlList purged = AclUtil.purgeEmptyAclEntries(merged.toBuilder()).build();
    assertEquals(2, purged.getAclCount());
    assertFalse(AclUtil.hasEmptyAcls(purged));
    // uid 0 and gid 0 are root on this machine; uid 99999 has no name, so its number stands.
    assertEquals("root:login,ss,99999:login,root:fc",
        AclUtil.buildAclString(acl(entry(0, 3, 0), entry(99999, 1, 0), entry(GROUP_BIT, 16, 0)),
            new UnixUserGroupHelper()));
  }

  @Test
  public void policyServerPermissions() {
    int read = SecurityCommandHelper.SECURITY_POLICY_READ_MASK;
    int admin = SecurityCommandHelper.SECURITY_POLICY_ADMIN_MASK;
    AccessControlList clusterAcl = acl(entry(30, SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK, 0));
    // With this ACL, admin uid 500 and both root flags off, the manager treats uid 500 as admin,
    // as the next asserts show. updateConfParams sets the ACL and flags explicitly, and later
    // steps use it to switch the root rules.
    PolicyServerPermissionsManager pm = PolicyServerPermissionsManager.getInstance(clusterAcl, 500, false, false);
    pm.updateConfParams(clusterAcl, false, false);
    // Uid 10 may read and administer, and group 11 may read. Uid 12 is both allowed and denied
    // read, and the deny wins.
    SecurityPolicyProperties policy = SecurityPolicyProperties.newBuilder().setPolicyName("pol")
        .setAcl(acl(entry(10, read | admin, 0), entry(11 | GROUP_BIT, read, 0), entry(12, read, read)))
        .build();
    SecurityPolicyProperties noAcl = SecurityPolicyProperties.newBuilder().setPolicyName("bare").build();

    assertTrue(pm.hasAdminCredentials(creds(500)));
    StringBuilder why = new StringBuilder();
    // Even the admin uid is refused on a policy with no ACL, and the reason is appended to the
    // builder.
    assertFalse(pm.canPerformActionOnSecurityPolicy(noAcl, creds(500), read, why));
    assertTrue(why.toString().contains("ACL Not Present"));
    // Group membership alone grants read: uid 20 passes through group 11. A null reason builder is
    // accepted.
    assertTrue(pm.canPerformActionOnSecurityPolicy(policy, creds(20, 11), read, null));
    assertFalse(pm.canPerformActionOnSecurityPolicy(policy, creds(12), read, null));
    // The admin bit lets uid 10 modify the policy ACL but not its generic properties.
    assertTrue(pm.canPerformSecurityPolicyAction(UserActions.SecurityPolicyAclModify, creds(10), policy));
    assertFalse(pm.canPerformSecurityPolicyAction(UserActions.SecurityPolicyGenericPropertiesModify, creds(10), policy));
    assertTrue(pm.canPerformSecurityPolicyAction(UserActions.SecurityPolicyGenericPropertiesLookup, creds(20, 11), policy));
    // Uid 30 has full control in the cluster ACL, so it may look up the policy ACL without a
    // policy entry. Group 11's read bit alone does not allow that lookup.
    assertTrue(pm.canPerformSecurityPolicyAction(UserActions.SecurityPolicyAclLookup, creds(30), policy));
    assertFalse(pm.canPerformSecurityPolicyAction(UserActions.SecurityPolicyAclLookup, creds(20, 11), policy));

    List<PolicyServerPermissionsManager.PoilicyActionPermission> perms = pm.getUserPermissions(creds(10), policy);
    // Uid 10 gets four permitted actions on this policy.
    assertEquals(4, perms.size());

    // Root: an ordinary user by default, never admin with reject-root, nobody with squash-root.
    AccessControlList rootAllowed = acl(entry(0, read, 0));
    SecurityPolicyProperties rootPolicy = policy.toBuilder().setAcl(rootAllowed).build();
    // With both flags off, uid 0 is matched by its own entry like any other uid.
    assertTrue(pm.canPerformActionOnSecurityPolicy(rootPolicy, creds(0), read, null));
    // Turning reject-root on stops uid 0 from being admin and from using its own entry.
    pm.updateConfParams(clusterAcl, true, false);
    assertFalse(pm.hasAdminCredentials(creds(0)));
    assertFalse(pm.canPerformActionOnSecurityPolicy(rootPolicy, creds(0), read, null));
    // With squash-root on, uid 0 loses its own entry but is granted by the entry for uid 65534.
    pm.updateConfParams(clusterAcl, false, true);
    assertFalse(pm.canPerformActionOnSecurityPolicy(rootPolicy, creds(0), read, null));
    assertTrue(pm.canPerformActionOnSecurityPolicy(policy.toBuilder().setAcl(acl(entry(65534, read, 0))).build(),
        creds(0), read, null));
    // Null credentials are refused at cluster level.
    assertFalse(pm.canPerformActionAtClusterLevel(null, read, null));
    // The cluster ACL takes root through the same reject and squash rules.
    int full = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
    AccessControlList rootCluster = acl(entry(0, full, 0));
    // The same three settings are checked against a cluster ACL that grants uid 0 full control.
    pm.updateConfParams(rootCluster, false, false);
    assertTrue(pm.canPerformActionAtClusterLevel(creds(0), full, null));
    pm.updateConfParams(rootCluster, true, false);
    assertFalse(pm.canPerformActionAtClusterLevel(creds(0), full, null));
    pm.updateConfParams(rootCluster, false, true);
    assertFalse(pm.canPerformActionAtClusterLevel(creds(0), full, null));
  }

  @Test
  public void auditOpNames() {
    // No bits set means nothing is disabled, so the string is empty.
    assertEquals("", GetStringsForAuditOps.getDisabledOps(0));
    // Each audit operation is the bit at its enum number. Two bits give two comma-separated
    // lowercase names, with the tier offload event name last.
    String two = GetStringsForAuditOps.getDisabledOps((1L << Common.FSAuditOperations.AuditGetattr.getNumber())
        | (1L << Common.FSAuditOperations.AuditFileTierOffloadEvent.getNumber()));
    assertEquals(2, two.split(",").length);
    assertTrue(two.endsWith("filetieroffloadevent"));
    // With no bits disabled, all 41 operations are listed as enabled.
    assertEquals(41, GetStringsForAuditOps.getEnabledOps(0).split(",").length);
  }

  @Test
  public void sorterCachesWithinTheWindow() throws Exception {
    // Single-element arrays let the anonymous sorter count list builds and let the test change the
    // refresh window from outside.
    final int[] builds = {0};
    final int[] refresh = {0};
    GenericSorter<String> sorter = new GenericSorter<String>() {
      @Override
      public void sortList(List<String> list, com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey key) {
      }

      @Override
      protected List<String> getFreshList(com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey key) {
        builds[0]++;
        return Arrays.asList("b", "a");
      }

      @Override
      protected int getSortedListRefreshSeconds() {
        // A window of 0 seconds turns caching off.
        return refresh[0];
      }
    };
    com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey key = com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey.SortByName;
    // With refresh 0, both calls build a fresh list.
    sorter.getSortedList(key);
    sorter.getSortedList(key);
    assertEquals(2, builds[0]);
    refresh[0] = 1;
    // With a 1-second window, the built list is cached and the same instance comes back; only one
    // more build happens.
    List<String> first = sorter.getSortedList(key);
    assertSame(first, sorter.getSortedList(key));
    assertEquals(3, builds[0]);
    // Sleeping past the window and then running the shared purge task drops the stale entry, so
    // the next call builds again.
    Thread.sleep(1100);
    ListSorterPurgeTask.getInstance().run();
    sorter.getSortedList(key);
    assertEquals(4, builds[0]);
    // compareString orders null before a non-null string.
    assertTrue(sorter.compareString(null, "a") < 0);
  }
}
