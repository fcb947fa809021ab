/*
 * Public-field result of a file tier operation, filled either field by field or all at once
 * through the ten-argument constructor.
 */
package com.galvitor.fs.jni;

/**
 * JNI object holding the status of a file tier operation
 */
public class JNIFileTierStatus {
  public int fileTierOpStatus;
  public String gateway;
  /**
   * The hash is held as two separate long halves.
   */
  public long shaHashHigh;
  public long shaHashLow;
  public long uniq;
  public String message;
  public int completedFids;
  public int failedFids;
  public int totalFids;
  public int retOpcode;
   
  /**
   * Gives zero to every number field and null to gateway and message.
   */
  public JNIFileTierStatus() {
    this(0, null, 0L, 0L, 0L, null, 0, 0, 0, 0);
  }
  
 public JNIFileTierStatus(int fileTierOpStatus, String gateway, long shaHashHigh, long shaHashLow,
      long uniq, String message, int completedFids, int failedFids,
      int totalFids, int retOpcode) {
    this.fileTierOpStatus = fileTierOpStatus;
    this.gateway = gateway;
    this.shaHashHigh = shaHashHigh;
    this.shaHashLow = shaHashLow;
    this.uniq = uniq;
    this.message = message;
    this.completedFids = completedFids;
    this.failedFids = failedFids;
    this.totalFids = totalFids;
    this.retOpcode = retOpcode;
  }
}
