package com.galvitor.baseutils.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the audit loggers: each writes to the logger of its own name.
 */
public class AuditRecordLogger {
  private final Logger logger;

  protected AuditRecordLogger(String loggerName) {
    this.logger = LoggerFactory.getLogger(loggerName);
  }

  public Logger getLogger() {
    return logger;
  }
}
