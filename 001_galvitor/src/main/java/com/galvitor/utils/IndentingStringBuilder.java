/*
 * Base for builders that append to a StringBuilder and let subclasses decide what a line break, an
 * indent level and a comment produce. The append methods return this so calls can chain.
 * PlainStringBuilder renders on one line, and PrependingStringBuilder forwards to another builder.
 */
package com.galvitor.utils;

public abstract class IndentingStringBuilder {
  /**
   * Subclasses write into this builder directly; toString and length report its content.
   */
  protected final StringBuilder sb;

  public IndentingStringBuilder(StringBuilder sb) {
    this.sb = sb;
  }

  public String toString() {
    return sb.toString();
  }

  public int length() {
    return sb.length();
  }

  public IndentingStringBuilder append(final String v) {
    sb.append(v);
    return this;
  }

  public IndentingStringBuilder append(final char v) {
    sb.append(v);
    return this;
  }

  public IndentingStringBuilder append(final long v) {
    sb.append(v);
    return this;
  }

  public abstract IndentingStringBuilder nextLine();
  public abstract IndentingStringBuilder pushIndent();
  public abstract IndentingStringBuilder popIndent();
  public abstract IndentingStringBuilder addComment(final String comment);
}
