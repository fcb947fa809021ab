/*
 * Contract for turning one AuditRecord into a string for logging.
 */
package com.galvitor.baseutils.audit;

public interface AuditFormatter {

  String formatAuditRecord(AuditRecord auditRecord);

}
