package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.fs.proto.Security.CredentialsMsg;

/**
 * Checks credentials against an access control list. A principal id that is not negative is a
 * user, -1 is the public, and any other id has the sign bit set over a group id.
 */
public class ACL {
  private static final int PUBLIC_ID = -1;
  private static final int SIGN_BIT = 1 << 31;
  private final AccessControlList acl;

  public ACL(AccessControlList acl) {
    this.acl = acl;
  }

  public static boolean isUid(int princId) {
    return princId >= 0;
  }

  public static int getGid(int princId) {
    return princId & ~SIGN_BIT;
  }

  /**
   * True when the entries of the caller's uid, its gids and the public together allow a bit of
   * mask that none of them denies (callers pass alternative actions as one mask); otherwise the
   * reason goes into errorMsg when it is given.
   */
  public boolean verifyPermissions(CredentialsMsg creds, int mask, StringBuilder errorMsg) {
    int allow = 0;
    int deny = 0;
    for (AclEntry entry : acl.getAclList()) {
      int id = entry.getPrincipal().getPrincId();
      boolean matches = id == PUBLIC_ID
          || (isUid(id) ? id == creds.getUid() : creds.getGidsList().contains(getGid(id)));
      if (matches) {
        allow |= entry.getAllow();
        deny |= entry.getDeny();
      }
    }
    if ((allow & ~deny & mask) != 0) {
      return true;
    }
    if (errorMsg != null) {
      errorMsg.append("User ").append(creds.getUid()).append(" lacks permission ")
          .append(Integer.toHexString(mask));
    }
    return false;
  }
}
