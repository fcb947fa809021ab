/*
 * Renders on a single line: the indent calls do nothing, a line break becomes one space, and a
 * comment is dropped, leaving a space in its place.
 */
package com.galvitor.utils;

public class PlainStringBuilder extends IndentingStringBuilder {
  private static final char WHITESPACE = ' ';

  public PlainStringBuilder(StringBuilder sb) {
    super(sb);
  }

  @Override
  public IndentingStringBuilder append(String s) {
    sb.append(s);
    return this;
  }

  @Override
  public IndentingStringBuilder append(char c) {
    sb.append(c);
    return this;
  }

  @Override
  public IndentingStringBuilder pushIndent() {
    return this;
  }

  @Override
  public IndentingStringBuilder popIndent() {
    return this;
  }

  @Override
  public IndentingStringBuilder nextLine() {
    sb.append(WHITESPACE);
    return this;
  }

  @Override
  public IndentingStringBuilder addComment(final String comment) {
    // The comment text is not written.
    sb.append(WHITESPACE);
    return this;
  }
}
