/*
 * Wraps text in an open and a close string, parentheses by default, only when something is written
 * inside. PrependingStringBuilder writes the open string on the first append, and close writes the
 * close string only in that case. This makes it fit for try-with-resources.
 */
package com.galvitor.utils;

public class ParentheticalStringBuilder extends PrependingStringBuilder implements AutoCloseable {
  private final String closeString;
  private boolean closed = false;

  public ParentheticalStringBuilder(IndentingStringBuilder sb, String openString, String closeString) {
    super(sb, openString);
    this.closeString = closeString;
  }

  public ParentheticalStringBuilder(IndentingStringBuilder sb) {
    this(sb, "(", ")");
  }

  @Override
  public void close() throws Exception {
    // close is idempotent: the close string is written at most once.
    if (closed) {
      return;
    }

    if (triggered()) {
      // The trigger has already fired, so this append just forwards to the wrapped builder.
      // Example: with nothing appended no "()" appears, while appending "x" gives "(x)".
      this.append(closeString);
    }
    closed = true;
  }
}
