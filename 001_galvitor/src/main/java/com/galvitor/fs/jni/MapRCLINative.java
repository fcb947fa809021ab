package com.galvitor.fs.jni;

/**
 * Class for MapR CLI tools
 *
 */
public class MapRCLINative {
  /**
   * Validate presence of role satisfyRole within cluster
   * @param satisfyRole role name
   * @return true if the role is present
   */
  public static native boolean validateRolePresence(String satisfyRole);
}
