package com.galvitor.baseutils.utils;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.List;

public class AclUtil {

  /**
   * Entries match on principal id. A match takes only the new allow mask and keeps the old entry's
   * other fields. Unmatched new entries, and entries without a principal, are appended.
   */
  public static AccessControlList.Builder mergeAcls(AccessControlList oldAcl, AccessControlList newAcl) {

    AccessControlList.Builder oldAclBuilder = AccessControlList.newBuilder(oldAcl);
    List<Security.AclEntry> currentAcls = oldAcl.getAclList();
    List<Security.AclEntry> newAcls = newAcl.getAclList();
    for (Security.AclEntry newaclentry: newAcls) {
      boolean foundMatch = false;
      int i = 0;
      // Matching runs against oldAcl's unchanging list, so 'i' stays a valid index into the
      // builder. Two new entries with the same unmatched id are both appended.
      for (Security.AclEntry aclentry: currentAcls) {
        if (newaclentry.hasPrincipal() && aclentry.hasPrincipal() && (newaclentry.getPrincipal().getPrincId() == aclentry.getPrincipal().getPrincId())) {
          foundMatch = true;
          Security.AclEntry updatedEntry = AclEntry.newBuilder(currentAcls.get(i)).setAllow(newaclentry.getAllow()).build();
          oldAclBuilder.setAcl(i, updatedEntry);
          break;
        }
        i++;
      }
      if (!foundMatch) {
        oldAclBuilder.addAcl(newaclentry);
      }
    }
    return oldAclBuilder;
  }

  public static String buildAclString(Security.AccessControlList aclList, UnixUserGroupHelper userInfo) {
    StringBuilder aclString = new StringBuilder();
    boolean firstUser = true;
    for (Security.AclEntry entry : aclList.getAclList()) {
      int princId = entry.getPrincipal().getPrincId();
      // Commas separate both entries and their actions, e.g. "alice:read,write,staff:read".
      if (!firstUser) aclString.append(",");

      firstUser = false;
      // If a name lookup throws SecurityException, the numeric id is printed instead.
      if (ACL.isUid(princId)) {
        try {
          aclString.append(userInfo.getUsername(princId) + ":");
        } catch (SecurityException se) {
          aclString.append(princId + ":");
        }
      } else {
        try {
          aclString.append(userInfo.getGroupname(ACL.getGid(princId)) + ":");
        } catch (SecurityException se) {
          aclString.append(ACL.getGid(princId) + ":");
        }
      }

      int allowMask = entry.getAllow();
      //TODO - Platform specific secobject type needs to be passed down.
      List<String> actions = SecurityCommandHelper.formatActionMask(allowMask,
          CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER, true);
      // A mask with no actions leaves a trailing "name:" with nothing after it.
      boolean firstPerm = true;
      for (String action : actions) {
        if (!firstPerm)
          aclString.append(",");
        firstPerm = false;
        aclString.append(action);
      }
    }
    return aclString.toString();
  }

  /**
   * Purge the input builder's acl entries by creating a new non-empty AccessControlList Builder
   * containing copies of any non-empty AclEntries from the input builder.
   *
   * @param inputBuilder the AccessControlList.Builder to be purged of empty AclEntries
   * @return a new AccessControlList.Builder containing copies of any non-empty AclEntries from the
   *     input, inputBuilder.
   */
  public static AccessControlList.Builder purgeEmptyAclEntries(AccessControlList.Builder
      inputBuilder) {
    // The input builder isn't modified. If every entry is empty, the result is an empty builder.
    AccessControlList.Builder outputBuilder = AccessControlList.newBuilder();
    for (AclEntry entry : inputBuilder.getAclList()) {
      // add AclEntries to the outputBuilder whose allow and deny fields aren't all zeros.
      if (!isAclEntryEmpty(entry)) {
        outputBuilder.addAcl(entry);
      }
    }
    return outputBuilder;
  }

  /**
   * Determine if the input, acl, contains any empty AclEntries.
   * @param acl to be checked for empty AclEntries
   * @return true if any contained AclEntry is empty and false otherwise.
   */
  public static boolean hasEmptyAcls(AccessControlList acl) {
    // A null ACL counts as having no empty entries.
    if (acl != null) {
      for (AclEntry entry : acl.getAclList()) {
        if (isAclEntryEmpty(entry)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determine if the supplied AclEntry is empty, i.e. if the allow and deny fields are all zeros.
   * @param entry to be checked to determine if it is empty.
   * @return true if entry is empty. false otherwise.
   */
  private static boolean isAclEntryEmpty(AclEntry entry) {
    return entry.getAllow() == 0 && entry.getDeny() == 0;
  }
}
