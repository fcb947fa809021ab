/*
 * A single AuditRecordLogger created when the class loads, which passes "PbsAuditLogger" to its
 * superclass and is reached only through getInstance.
 */
package com.galvitor.baseutils.audit;

public class PolicyServerAuditRecordLogger extends AuditRecordLogger {

  private static final PolicyServerAuditRecordLogger auditPolicyServerLogger = new PolicyServerAuditRecordLogger();

  private PolicyServerAuditRecordLogger() {
    super("PbsAuditLogger");
  }

  public static PolicyServerAuditRecordLogger getInstance() {
    return auditPolicyServerLogger;
  }

}
