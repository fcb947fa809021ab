package com.galvitor.utils;

/**
 * Writes a separator into a StringBuilder before every item but the first: the writer calls
 * writeSeparator() before an item and needSeparator() after it.
 */
public class SeparatorWriter {
  private final StringBuilder sb;
  private final String separator;
  private boolean separatorNeeded = false;

  public SeparatorWriter(StringBuilder sb, String separator) {
    this.sb = sb;
    this.separator = separator;
  }

  public void writeSeparator() {
    if (separatorNeeded) {
      sb.append(separator);
    }
  }

  public void needSeparator() {
    separatorNeeded = true;
  }
}
