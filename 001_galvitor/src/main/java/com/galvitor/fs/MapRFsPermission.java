/*
 * FsPermission that also carries a flag, set at construction, telling whether the path has an ACL.
 */
package com.galvitor.fs;

import org.apache.hadoop.fs.permission.FsPermission;

public class MapRFsPermission extends FsPermission{

  private boolean hasACL;

  public MapRFsPermission(short mode, boolean hasACL){
    super(mode);
    this.hasACL = hasACL;
  }

  public boolean getAclBit(){
    return hasACL;
  }

}
