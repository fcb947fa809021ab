/*
 * Forwards all output to a wrapped IndentingStringBuilder and writes prependString to it just
 * before the first appended value. Line, indent and comment calls pass through without firing the
 * prefix, so only real content causes it.
 */
package com.galvitor.utils;

public class PrependingStringBuilder extends IndentingStringBuilder {
  private final IndentingStringBuilder isb;
  private boolean triggered = false;
  private final String prependString;

  public PrependingStringBuilder(IndentingStringBuilder isb, String prependString) {
    // The inherited sb is an empty placeholder; content goes to isb, and toString and length read
    // from there.
    super(new StringBuilder(0));
    this.isb = isb;
    this.prependString = prependString;
  }

  @Override
  public String toString() {
    return isb.toString();
  }

  @Override
  public int length() {
    return isb.length();
  }

  public boolean triggered() {
    return this.triggered;
  }

  private void checkTrigger() {
    // Runs once; later appends skip it.
    if (!triggered) {
      isb.append(prependString);
      this.triggered = true;
    }
  }

  @Override
  public IndentingStringBuilder append(String v) {
    checkTrigger();
    isb.append(v);
    return this;
  }

  @Override
  public IndentingStringBuilder append(char v) {
    checkTrigger();
    isb.append(v);
    return this;
  }

  @Override
  public IndentingStringBuilder append(long v) {
    checkTrigger();
    isb.append(v);
    return this;
  }

  @Override
  public IndentingStringBuilder nextLine() {
    isb.nextLine();
    return this;
  }

  @Override
  public IndentingStringBuilder pushIndent() {
    isb.pushIndent();
    return this;
  }

  @Override
  public IndentingStringBuilder popIndent() {
    isb.popIndent();
    return this;
  }

  @Override
  public IndentingStringBuilder addComment(final String comment) {
    isb.addComment(comment);
    return this;
  }
}
