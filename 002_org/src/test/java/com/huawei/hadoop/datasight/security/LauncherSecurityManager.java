package com.huawei.hadoop.datasight.security;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException and keeps the exit code.
 */
public class LauncherSecurityManager extends SecurityManager {
  private int exitCode;

  @Override
  public void checkExit(int status) {
    exitCode = status;
    throw new SecurityException("exit " + status);
  }

  @Override
  public void checkPermission(Permission perm) {
  }

  public int getExitCode() {
    return exitCode;
  }
}
