package com.galvitor.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the native client library for this machine from the jar that holds this class, under
 * /com/galvitor/fs/native/ and the folder OSInfo names for the current OS.
 */
public class ShimLoader {
  private static final String LIBRARY_NAME = "MapRClient";
  private static boolean loaded = false;

  public static synchronized void load() {
    if (loaded) {
      return;
    }
    String resource = "/com/galvitor/fs/native/" + OSInfo.getNativeLibFolderPathForCurrentOS()
        + "/" + System.mapLibraryName(LIBRARY_NAME);
    try (InputStream in = ShimLoader.class.getResourceAsStream(resource)) {
      if (in == null) {
        throw new UnsatisfiedLinkError("No native library " + resource + " in the jar of "
            + ShimLoader.class.getName());
      }
      File lib = File.createTempFile(LIBRARY_NAME, System.mapLibraryName(""));
      lib.deleteOnExit();
      Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
      System.load(lib.getAbsolutePath());
      loaded = true;
    } catch (IOException e) {
      throw new UnsatisfiedLinkError("Cannot extract " + resource + ": " + e);
    }
  }
}
