package com.galvitor.fs.jni;

/**
 * Names of errno values reported by the native client.
 */
public class Errno {
  private static final String[] NAMES = new String[117];

  static {
    NAMES[1] = "EPERM";
    NAMES[2] = "ENOENT";
    NAMES[5] = "EIO";
    NAMES[11] = "EAGAIN";
    NAMES[12] = "ENOMEM";
    NAMES[13] = "EACCES";
    NAMES[16] = "EBUSY";
    NAMES[17] = "EEXIST";
    NAMES[20] = "ENOTDIR";
    NAMES[21] = "EISDIR";
    NAMES[22] = "EINVAL";
    NAMES[27] = "EFBIG";
    NAMES[28] = "ENOSPC";
    NAMES[30] = "EROFS";
    NAMES[36] = "ENAMETOOLONG";
    NAMES[39] = "ENOTEMPTY";
    NAMES[95] = "EOPNOTSUPP";
    NAMES[110] = "ETIMEDOUT";
    NAMES[116] = "ESTALE";
  }

  /**
   * The name of errno, e.g. ESTALE for 116; "errno N" for a value without a name here.
   */
  public static String toString(int errno) {
    if (errno > 0 && errno < NAMES.length && NAMES[errno] != null) {
      return NAMES[errno];
    }
    return "errno " + errno;
  }
}
