/*
 * Callbacks that FileSystemMonitor polls: getFiles supplies the FileTime entries to check, and
 * fileChanged and fileRemoved report what each poll found.
 */
package com.galvitor.baseutils.filemonitor;

import java.io.File;
import java.util.Map;

public interface FileSystemListener {

  void addFile(final File file);

  void removeFile(final File file);

  Map<String, FileSystemListenerBase.FileTime> getFiles();

  void fileChanged(final File file);

  void fileRemoved(final String filePath);
}
