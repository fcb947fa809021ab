package com.galvitor.fs.jni;

/**
 * JNI object holding the status of a file tier operation
 */
public class JNIFileTierStatus {
  public int fileTierOpStatus;
  public String gateway;
  public long shaHashHigh;
  public long shaHashLow;
  public long uniq;
  public String message;
  public int completedFids;
  public int failedFids;
  public int totalFids;
  public int retOpcode;
   
  /**
   * Starts with all numbers at zero and both strings null.
   */
  public JNIFileTierStatus() {
    this(0, null, 0L, 0L, 0L, null, 0, 0, 0, 0);
  }
  
 /**
  * Arguments follow field order: status, gateway, hash high and low, uniq, message, then the
  * completed, failed and total fid counts and the return opcode.
  */
 public JNIFileTierStatus(int ors, String orgateway, long orshaHashHigh, long orshaHashLow,
      long oruniq, String ormessage, int orcompletedFids, int orfailedFids,
      int ortotalFids, int orretOpcode) {
    fileTierOpStatus = ors;
    gateway = orgateway;
    shaHashHigh = orshaHashHigh;
    shaHashLow = orshaHashLow;
    uniq = oruniq;
    message = ormessage;
    completedFids = orcompletedFids;
    failedFids = orfailedFids;
    totalFids = ortotalFids;
    retOpcode = orretOpcode;
  }
}
