/*
 * Renders an AuditRecord as newline-terminated JSON text through one shared instance.
 * formatAuditRecord picks the layout from the record: one object holding every key-value pair, one
 * object per KeyValue, or one object for the single KeyValue. Each object is built by format or
 * formatMulti, which wrap the fields from formatBasic in braces and then add the key-value text
 * and the status. All output is appended to one StringBuilder by string concatenation, with no
 * JSON library involved.
 */
package com.galvitor.baseutils.audit;

import java.util.List;

public class AuditJsonFormatter implements AuditFormatter {

  /**
   * Created eagerly when the class loads; the private constructor makes getInstance the only way
   * to reach it.
   */
  private static AuditJsonFormatter formatter = new AuditJsonFormatter();

  private AuditJsonFormatter() {

  }

  public static AuditJsonFormatter getInstance() {
    return formatter;
  }

  public String formatAuditRecord(AuditRecord auditRecord) {
    // A null record yields null rather than an empty string.
    if (auditRecord == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();

    if (auditRecord.getKeyValues() != null) {
      // When getKeyValuesSR is true, all pairs share one object and one line; otherwise each
      // KeyValue gets its own full object and line, repeating the common fields.
      if (auditRecord.getKeyValuesSR()) {
        formatMulti(sb,
                auditRecord.getIsoDate(),
                auditRecord.getOp().toString(),
                auditRecord.getUsername(),
                Integer.toString(auditRecord.getUid()),
                Integer.toString(auditRecord.getGid()),
                auditRecord.populateTargetUser(),
                auditRecord.getTargetUsername(),
                Integer.toString(auditRecord.getTargetUid()),
                Integer.toString(auditRecord.getTargetGid()),
                auditRecord.getClientIp(),
                auditRecord.getResource(),
                auditRecord.getKeyValues(),
                Integer.toString(auditRecord.getStatus()));

        sb.append(AuditConstants.NEWLINE);
      } else {
        // An empty list here produces no lines, so the method returns an empty string.
        for (KeyValue keyValue : auditRecord.getKeyValues()) {
          format(sb,
                  auditRecord.getIsoDate(),
                  auditRecord.getOp().toString(),
                  auditRecord.getUsername(),
                  Integer.toString(auditRecord.getUid()),
                  Integer.toString(auditRecord.getGid()),
                  auditRecord.populateTargetUser(),
                  auditRecord.getTargetUsername(),
                  Integer.toString(auditRecord.getTargetUid()),
                  Integer.toString(auditRecord.getTargetGid()),
                  auditRecord.getClientIp(),
                  auditRecord.getResource(),
                  keyValue,
                  Integer.toString(auditRecord.getStatus()));

          sb.append(AuditConstants.NEWLINE);
        }
      }

    } else {
      // Only this branch checks op, and a record without one yields null.
      if (auditRecord.getOp() == null) {
        return null;
      }

      // format calls hasValues on this KeyValue, so getKeyValue must not be null when getKeyValues
      // is null.
      format(sb,
              auditRecord.getIsoDate(),
              auditRecord.getOp().toString(),
              auditRecord.getUsername(),
              Integer.toString(auditRecord.getUid()),
              Integer.toString(auditRecord.getGid()),
              auditRecord.populateTargetUser(),
              auditRecord.getTargetUsername(),
              Integer.toString(auditRecord.getTargetUid()),
              Integer.toString(auditRecord.getTargetGid()),
              auditRecord.getClientIp(),
              auditRecord.getResource(),
              auditRecord.getKeyValue(),
              Integer.toString(auditRecord.getStatus()));
      sb.append(AuditConstants.NEWLINE);
    }

    return sb.toString();
  }


  /**
   * Writes the fields shared by every layout, each followed by a comma, so callers must always
   * append at least one more field before closing the brace.
   */
  private void formatBasic(StringBuilder sb,
                           String isoDate,
                           String op,
                           String username,
                           String uid,
                           String gid,
                           boolean populateTargetUser,
                           String targetUsername,
                           String targetUid,
                           String targetGid,
                           String clientIp,
                           String resource) {

    addTimeStamp(sb, isoDate);
    sb.append(AuditConstants.COMMA);
    addAuditField(sb, AuditConstants.RESOURCE, resource, true /* add quotes */);
    sb.append(AuditConstants.COMMA);
    addAuditField(sb, AuditConstants.OP, op, true /* add quotes */);
    sb.append(AuditConstants.COMMA);
    // A null username drops the field entirely instead of writing an empty string.
    if (username != null) {
      addAuditField(sb, AuditConstants.USERNAME, username, true /* add quotes */);
      sb.append(AuditConstants.COMMA);
    }
    // A uid of "-1" is left out of the output; uid is never null because callers pass
    // Integer.toString results.
    if (!uid.equals("-1")) {
      addAuditField(sb, AuditConstants.UID, uid, false);
      sb.append(AuditConstants.COMMA);
    }
    // The three target fields appear together or not at all.
    if (populateTargetUser) {
      addAuditField(sb, AuditConstants.TARGETUSERNAME, targetUsername, true /* add quotes */);
      sb.append(AuditConstants.COMMA);
      addAuditField(sb, AuditConstants.TARGETUID, targetUid, false);
      sb.append(AuditConstants.COMMA);
      addAuditField(sb, AuditConstants.TARGETGID, targetGid, false);
      sb.append(AuditConstants.COMMA);
    }

    addAuditField(sb, AuditConstants.CLIENTIP, clientIp, true /* add quotes */);
    sb.append(AuditConstants.COMMA);
  }

  /**
   * Example: isoDate "D", resource "v", op "x", null username, uid "-1", no target user, clientIp
   * "h", a KeyValue without values and status "0" give
   * {"timestamp":{"$date":"D"},"resource":"v","operation":"x","clientip":"h","status":0}.
   */
  private void format(StringBuilder sb,
                      String isoDate,
                      String op,
                      String username,
                      String uid,
                      String gid,
                      boolean populateTargetUser,
                      String targetUsername,
                      String targetUid,
                      String targetGid,
                      String clientIp,
                      String resource,
                      KeyValue keyValue,
                      String status) {

    sb.append(AuditConstants.OPENFLOWER);

    formatBasic(sb, isoDate, op, username, uid, gid, populateTargetUser, targetUsername, targetUid, targetGid, clientIp, resource);

    // The text from toJsonString is inserted as is, so it must be one or more complete JSON
    // members with no trailing comma.
    if (keyValue.hasValues()) {
      sb.append(keyValue.toJsonString());
      sb.append(AuditConstants.COMMA);
    }

    // Status is unquoted and comes last without a comma, which closes the comma chain started in
    // formatBasic.
    addAuditField(sb, AuditConstants.STATUS, status, false);

    sb.append(AuditConstants.CLOSEDFLOWER);
  }

  private void formatMulti(StringBuilder sb,
                           String isoDate,
                           String op,
                           String username,
                           String uid,
                           String gid,
                           boolean populateTargetUser,
                           String targetUsername,
                           String targetUid,
                           String targetGid,
                           String clientIp,
                           String resource,
                           List<KeyValue> keyValues,
                           String status) {

    sb.append(AuditConstants.OPENFLOWER);

    formatBasic(sb, isoDate, op, username, uid, gid, populateTargetUser, targetUsername, targetUid, targetGid, clientIp, resource);

    // An empty list skips the key-value section, leaving status right after clientip.
    if (keyValues.size() > 0) {
      sb.append(KeyValue.toJsonStringSR(keyValues));
      sb.append(AuditConstants.COMMA);
    }

    addAuditField(sb, AuditConstants.STATUS, status, false);

    sb.append(AuditConstants.CLOSEDFLOWER);
  }

  /**
   * Writes "timestamp":{"$date":"<isoDate>"}, with isoDate inserted as is.
   */
  private void addTimeStamp(StringBuilder sb,
                            String isoDate) {

    sb.append(AuditConstants.QUOTE).append(AuditConstants.TIMESTAMP).append(AuditConstants.QUOTE).append(AuditConstants.COLON);
    sb.append(AuditConstants.OPENFLOWER).append(AuditConstants.QUOTE).append(AuditConstants.DOLLAR).append(AuditConstants.date).append(AuditConstants.QUOTE);
    sb.append(AuditConstants.COLON).append(AuditConstants.QUOTE).append(isoDate).append(AuditConstants.QUOTE);
    sb.append(AuditConstants.CLOSEDFLOWER);
  }

  /**
   * A null value gives "" when quoted, but only the key and colon when unquoted; values are
   * appended with no escaping.
   */
  private void addAuditField(StringBuilder sb,
                             String key,
                             String value,
                             boolean addQuotesToValue) {

    sb.append(AuditConstants.QUOTE).append(key).append(AuditConstants.QUOTE).append(AuditConstants.COLON);

    if (addQuotesToValue) {
      sb.append(AuditConstants.QUOTE);
    }
    if (value != null) {
      sb.append(value);
    }
    if (addQuotesToValue) {
      sb.append(AuditConstants.QUOTE);
    }
  }
}
