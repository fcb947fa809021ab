/*
 * Holds the JSON key names and punctuation strings that AuditJsonFormatter appends piece by piece
 * to build audit records. The key constants become quoted field names, while the bracket, brace,
 * quote, colon and comma strings are joined around them to form each object.
 */
package com.galvitor.baseutils.audit;

public class AuditConstants {

  public final static String ENTITY = "entity";
  public final static String RESOURCE = "resource";
  public final static String PROPERTY = "property";
  public final static String PROPERTIES = "properties";
  public final static String OLDVALUE = "oldvalue";
  public final static String NEWVALUE = "newvalue";
  public final static String OP = "operation";
  public final static String CLIENTIP = "clientip";
  public final static String USERNAME = "username";
  public final static String UID = "uid";
  public final static String GID = "gid";
  public final static String TARGETUSERNAME = "targetUsername";
  public final static String TARGETUID = "targetUid";
  public final static String TARGETGID = "targetGid";
  public final static String DATE = "date";
  /**
   * TIMESTAMP is the outer key, and its value is a nested object keyed by DOLLAR followed by date.
   */
  public final static String TIMESTAMP = "timestamp";
  /**
   * Same text as DATE; addTimeStamp appends this one after DOLLAR to write the "$date" key.
   */
  public final static String date = "date";
  public final static String STATUS = "status";
  public final static String PERM = "perm";

  public final static String CLUSTER = "cluster";
  public final static String VOLUME = "volume";
  public final static String SECURITYPOLICY = "securitypolicy";

  public final static String EMPTY_STRING = "";
  public final static String COLON = ":";
  public final static String COMMA = ",";
  public final static String NEWLINE = "\n";
  public final static String SPACE = " ";
  public final static String OPENSQUARE = "[";
  public final static String CLOSEDSQUARE = "]";
  public final static String OPENFLOWER = "{";
  public final static String CLOSEDFLOWER = "}";
  public final static String QUOTE = "\"";
  public final static String DOLLAR = "$";

  public final static String ENABLED_VALUE = "1";
}
