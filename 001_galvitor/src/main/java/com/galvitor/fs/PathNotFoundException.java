/*
 * FileNotFoundException that can also carry the missing path and which kind of object was missing.
 * Its setters return this, so they can be chained onto construction.
 */
package com.galvitor.fs;

import java.io.FileNotFoundException;

public class PathNotFoundException extends FileNotFoundException {
  public static enum PathObject {
    File,
    Directory,
    Table,
    Family
  }

  private static final long serialVersionUID = 3617882915072773262L;
  private String filePath;
  private PathObject pathObject;

  public PathNotFoundException(String s) {
    super(s);
  }

  /**
   * initCause is used because FileNotFoundException has no constructor that takes a cause.
   */
  public PathNotFoundException(String s, Throwable t) {
    super(s);
    initCause(t);
  }

  public String getFilePath() {
    return filePath;
  }

  /**
   * Only the first non-null path is kept; later calls do not replace it.
   */
  public PathNotFoundException initFilePath(String filePath) {
    if (this.filePath == null) {
      this.filePath = filePath;
    }
    return this;
  }

  public PathObject getPathObject() {
      return pathObject;
  }

  /**
   * Unlike initFilePath, this overwrites any earlier value.
   */
  PathNotFoundException setPathObject(PathObject pathObject) {
      this.pathObject = pathObject;
      return this;
  }
}
