package com.galvitor.baseutils.audit;

import java.util.List;

/**
 * One audited operation: who did what to which resource, from where, with which result. The
 * optional parts (a single key-value or a list of them, a target user) are set after construction;
 * without them the record carries a key-value with no values.
 */
public class AuditRecord {
  private final String isoDate;
  private final String op;
  private final String username;
  private final int uid;
  private final int gid;
  private final String clientIp;
  private final String resource;
  private final int status;
  private KeyValue keyValue = new KeyValue(null, null, null);
  private List<KeyValue> keyValues;
  private boolean keyValuesSR;
  private boolean populateTargetUser;
  private String targetUsername;
  private int targetUid;
  private int targetGid;

  public AuditRecord(String isoDate, String op, String username, int uid, int gid,
      String clientIp, String resource, int status) {
    this.isoDate = isoDate;
    this.op = op;
    this.username = username;
    this.uid = uid;
    this.gid = gid;
    this.clientIp = clientIp;
    this.resource = resource;
    this.status = status;
  }

  public AuditRecord setKeyValue(KeyValue keyValue) {
    this.keyValue = keyValue;
    return this;
  }

  /**
   * singleRecord true writes the whole list on one line.
   */
  public AuditRecord setKeyValues(List<KeyValue> keyValues, boolean singleRecord) {
    this.keyValues = keyValues;
    this.keyValuesSR = singleRecord;
    return this;
  }

  public AuditRecord setTargetUser(String targetUsername, int targetUid, int targetGid) {
    this.populateTargetUser = true;
    this.targetUsername = targetUsername;
    this.targetUid = targetUid;
    this.targetGid = targetGid;
    return this;
  }

  public String getIsoDate() { return isoDate; }
  public String getOp() { return op; }
  public String getUsername() { return username; }
  public int getUid() { return uid; }
  public int getGid() { return gid; }
  public String getClientIp() { return clientIp; }
  public String getResource() { return resource; }
  public int getStatus() { return status; }
  public KeyValue getKeyValue() { return keyValue; }
  public List<KeyValue> getKeyValues() { return keyValues; }
  public boolean getKeyValuesSR() { return keyValuesSR; }
  public boolean populateTargetUser() { return populateTargetUser; }
  public String getTargetUsername() { return targetUsername; }
  public int getTargetUid() { return targetUid; }
  public int getTargetGid() { return targetGid; }
}
