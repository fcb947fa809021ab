/*
 * Checks filesystem exceptions. A stale-file exception carries errno 116 and a retry flag that its
 * message echoes. Both exception types keep only the first file path they are given, and the
 * path-not-found one also keeps its cause and the kind of object the path names.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.Test;

public class FsExceptionsTest {
  @Test
  public void staleFileCarriesErrnoAndRetryFlag() {
    StaleFileException e = new StaleFileException("gone", new IOException("cause"));
    assertEquals(116, e.getErrno());
    assertFalse(e.isNoRetry());
    assertEquals("gone: retry? true", e.getMessage());
    // noRetry gives back an exception whose message reports retry false.
    assertEquals("gone: retry? false", e.noRetry().getMessage());
    // initFilePath keeps the first path, and the later call changes nothing.
    assertEquals("first", e.initFilePath("first").initFilePath("second").getFilePath());
    assertTrue(e instanceof IOException);
    assertEquals(116, new StaleFileException().getErrno());
  }

  @Test
  public void pathNotFoundKeepsFirstPathAndCause() {
    IOException cause = new IOException("x");
    PathNotFoundException e = new PathNotFoundException("missing", cause)
        .initFilePath("/a").initFilePath("/b").setPathObject(PathNotFoundException.PathObject.Table);
    assertEquals("/a", e.getFilePath());
    assertEquals(cause, e.getCause());
    assertEquals(PathNotFoundException.PathObject.Table, e.getPathObject());
  }
}
