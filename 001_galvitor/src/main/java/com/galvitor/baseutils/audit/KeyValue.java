package com.galvitor.baseutils.audit;

import com.galvitor.utils.JsonUtils;
import java.util.List;

/**
 * A changed property of an audited object, with its old and new value.
 */
public class KeyValue {
  private final String property;
  private final String oldValue;
  private final String newValue;

  public KeyValue(String property, String oldValue, String newValue) {
    this.property = property;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public boolean hasValues() {
    return oldValue != null || newValue != null;
  }

  /**
   * Bare "key":value pairs without braces, for splicing into an enclosing object.
   */
  public String toJsonString() {
    return quoted(AuditConstants.PROPERTY) + JsonUtils.toJsonValue(property) + AuditConstants.COMMA
        + quoted(AuditConstants.OLDVALUE) + JsonUtils.toJsonValue(oldValue) + AuditConstants.COMMA
        + quoted(AuditConstants.NEWVALUE) + JsonUtils.toJsonValue(newValue);
  }

  /**
   * The whole list as one "properties" field holding an array of objects.
   */
  public static String toJsonStringSR(List<KeyValue> keyValues) {
    StringBuilder sb = new StringBuilder(quoted(AuditConstants.PROPERTIES)).append(AuditConstants.OPENSQUARE);
    for (int i = 0; i < keyValues.size(); i++) {
      if (i > 0) {
        sb.append(AuditConstants.COMMA);
      }
      sb.append(AuditConstants.OPENFLOWER).append(keyValues.get(i).toJsonString()).append(AuditConstants.CLOSEDFLOWER);
    }
    return sb.append(AuditConstants.CLOSEDSQUARE).toString();
  }

  private static String quoted(String key) {
    return AuditConstants.QUOTE + key + AuditConstants.QUOTE + AuditConstants.COLON;
  }
}
