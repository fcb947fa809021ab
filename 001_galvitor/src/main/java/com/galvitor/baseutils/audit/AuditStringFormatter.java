/*
 * An AuditFormatter whose formatAuditRecord returns null for any record.
 */
package com.galvitor.baseutils.audit;

public class AuditStringFormatter implements  AuditFormatter{

  @Override
  public String formatAuditRecord(AuditRecord auditRecord) {
    return null;
  }
}
