/*
 * Adds the "v." prefix to column names and strips it off again.
 */
package com.galvitor.fs;

public class MapRFsUtil {
  private static final String NON_DEFAULT_COL_PREFIX = "v.";

  public static String getPrefixedColName(String colName) {
    StringBuilder colNameStr = new StringBuilder(colName);
    colNameStr.insert(0, NON_DEFAULT_COL_PREFIX);
    return colNameStr.toString();
  }

  /**
   * Drops everything up to and including the first "v.". If there is no prefix, indexOf returns
   * -1, so substring(1) drops only the first character: "abc" becomes "bc".
   */
  public static String getUnPrefixedColName(String prefixedColName) {
    return prefixedColName.substring(prefixedColName
        .indexOf(NON_DEFAULT_COL_PREFIX)
        + NON_DEFAULT_COL_PREFIX.length());
  }

}
