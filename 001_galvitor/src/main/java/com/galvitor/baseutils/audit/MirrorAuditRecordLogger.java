/*
 * A single AuditRecordLogger created when the class loads, which passes "MirrorAuditLogger" to its
 * superclass and is reached through getInstance.
 */
package com.galvitor.baseutils.audit;

public class MirrorAuditRecordLogger extends AuditRecordLogger {

  private static final MirrorAuditRecordLogger auditMirrorLogger = new MirrorAuditRecordLogger();

  private MirrorAuditRecordLogger() {
    super("MirrorAuditLogger");
  }

  public static MirrorAuditRecordLogger getInstance() {
    return auditMirrorLogger;
  }

}
