/*
 * Builds a Path by appending segments to a reusable buffer, adding a leading slash and a slash
 * between segments when neither side has one. Example: reset("a").add("b").add("/c") gives
 * "/a/b/c".
 */
package com.galvitor.fs;

import org.apache.hadoop.fs.Path;

public final class PathBuilder {
  StringBuilder builder = new StringBuilder(256);

  public PathBuilder (Path root) {
    reset(root.toString());
  }

  public PathBuilder (String root) {
    reset(root);
  }

  /**
   * Clears the buffer first, so one builder can be reused. An empty root throws from charAt(0).
   */
  public PathBuilder reset (String root) {
    builder.setLength(0);
    if (root.charAt(0) != '/') {
      builder.append("/");
    }
    builder.append(root);

    return this;
  }

  /**
   * A slash is added only when neither side has one, so "a/" followed by "/b" gives "a//b".
   */
  public PathBuilder add (String next) {
      if (next.charAt(0) != '/' &&
              builder.charAt(builder.length() - 1) != '/') {
          builder.append("/");
      }
      builder.append(next);
      return this;
  }

  public Path build () {
    return new Path(builder.toString());
  }
}
