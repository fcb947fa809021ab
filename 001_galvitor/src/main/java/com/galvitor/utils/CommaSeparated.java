/*
 * Builds text of the form start, items, end in a StringBuilder, with items joined by ", " through
 * a SeparatorWriter that shares the builder. Items can be appended until build, which adds the end
 * string once and freezes the result.
 */
package com.galvitor.utils;

import com.google.common.base.Preconditions;

public class CommaSeparated {
  private final SeparatorWriter sw;
  private final StringBuilder sb;
  private boolean isBuilt = false;
  private String built;
  private final String endString;
  private static final String SEPARATOR = ", ";

  public CommaSeparated(String startString, String endString) {
    this(new StringBuilder(), startString, endString);
  }
  
  /**
   * startString is written to sb at once, so text already in a builder passed in stays ahead of
   * it.
   */
  public CommaSeparated(StringBuilder sb, String startString, String endString) {
    this.sw = new SeparatorWriter(sb, SEPARATOR);
    this.sb = sb;
    sb.append(startString);
    this.endString = endString;
  }

  public CommaSeparated append(final char c) {
    // After build, append fails with IllegalStateException.
    Preconditions.checkState(!this.isBuilt);
    this.sw.writeSeparator();
    sb.append(c);
    this.sw.needSeparator();
    return this;
  }

  public CommaSeparated append(final String s) {
    Preconditions.checkState(!this.isBuilt);
    this.sw.writeSeparator();
    sb.append(s);
    this.sw.needSeparator();
    return this;
  }

  /**
   * Repeat calls return the cached string without appending endString again.
   */
  public String build() {
    if (!this.isBuilt) {
      sb.append(endString);
      this.built = sb.toString();
      this.isBuilt = true;
    }
    return built;
  }

  /**
   * Before build, the text lacks endString.
   */
  public String toString() {
    if (this.isBuilt) {
      return built;
    }
    else {
      return sb.toString();
    }
  }
}
