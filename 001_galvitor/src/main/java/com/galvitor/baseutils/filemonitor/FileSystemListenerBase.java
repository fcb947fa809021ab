package com.galvitor.baseutils.filemonitor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base a caller extends to make a listener for FileSystemMonitor: it holds the watched files with
 * the modification time last seen for each, and leaves fileChanged and fileRemoved to the subclass.
 */
public abstract class FileSystemListenerBase implements FileSystemListener {
  private final Map<String, FileTime> files = new ConcurrentHashMap<>();

  /**
   * A file with the modification time last seen; an absent file starts at 0.
   */
  public static class FileTime {
    private final File file;
    private volatile long lastUpdateTime;

    public FileTime(File file) {
      this.file = file;
      this.lastUpdateTime = file.lastModified();
    }

    public File getFile() {
      return file;
    }

    public long getLastUpdateTime() {
      return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
    }
  }

  @Override
  public void addFile(final File file) {
    files.put(file.getPath(), new FileTime(file));
  }

  @Override
  public void removeFile(final File file) {
    files.remove(file.getPath());
  }

  @Override
  public Map<String, FileTime> getFiles() {
    return files;
  }
}
