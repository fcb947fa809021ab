/*
 * Carries a caller's identity to native calls. The names are fixed at construction, while the
 * numeric user id, group ids, impersonation flag and encrypted impersonation message are set
 * afterwards. equals and hashCode use only the impersonation flag and the two names, so instances
 * that differ only in ids or message compare equal.
 */
package com.galvitor.fs.jni;

public class MapRUserInfo {
  private int userID;
  public final String userName;
  public final String fullUserName;
  private int [] groupIDList;
  private boolean ImpersonatedUser;
  private boolean IDInfoComplete;
  private byte [] encryptedImpersonationMsg;
  public MapRUserInfo (String fullName, String user) {
    this.ImpersonatedUser = false;
    this.IDInfoComplete = false;
    this.fullUserName = fullName;
    this.userName = user;
  }
  public void SetUserID (int userid) {
    this.userID = userid;
  }
  public int GetUserID() {
    return this.userID;
  }
  /**
   * Stores the array reference as given, so later changes by the caller show through
   * GetGroupIDList.
   */
  public void SetGroupIDList (int [] groupids) {
    this.groupIDList = groupids;
  }
  public void SetImpersonationStatus (boolean isImpersonated) {
    this.ImpersonatedUser = isImpersonated;
  }
  public boolean IsImpersonatedUser() {
    return this.ImpersonatedUser;
  }
  public int[] GetGroupIDList() {
    return this.groupIDList;
  }
  /**
   * Marks the id data complete; nothing here clears the flag again.
   */
  public void idInfoIsPopulated() {
    this.IDInfoComplete = true;
  }
  public boolean infoIsComplete() {
    return IDInfoComplete;
  }
  public void SetEncryptedImpersonationMsg (byte [] impMsg) {
    this.encryptedImpersonationMsg = impMsg;
  }
  public byte [] GetEncryptedImpersonationMsg() {
    return this.encryptedImpersonationMsg;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (ImpersonatedUser ? 1231 : 1237);
    result = prime * result + ((fullUserName == null) ? 0 : fullUserName.hashCode());
    result = prime * result + ((userName == null) ? 0 : userName.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MapRUserInfo other = (MapRUserInfo) obj;
    if (ImpersonatedUser != other.ImpersonatedUser)
      return false;
    if (fullUserName == null) {
      if (other.fullUserName != null)
        return false;
    } else if (!fullUserName.equals(other.fullUserName))
      return false;
    if (userName == null) {
      if (other.userName != null)
        return false;
    } else if (!userName.equals(other.userName))
      return false;
    return true;
  }
  public String getUserName() {
    return userName;
  }
}
