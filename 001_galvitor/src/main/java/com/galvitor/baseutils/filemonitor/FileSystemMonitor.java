package com.galvitor.baseutils.filemonitor;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every 30 seconds, checks each listener's files on a Timer thread. Calls fileChanged when a
 * file's modification time moves past the stored one, and fileRemoved when a file seen is gone.
 */
public class FileSystemMonitor {

  private List<FileSystemListener> listeners = new CopyOnWriteArrayList<>();
  public static final long TIMER_DELAY = 30*1000l;
  private static FileSystemMonitor s_instance = new FileSystemMonitor();

  private static final Logger LOG = LoggerFactory.getLogger(FileSystemMonitor.class);


  /**
   * Runs when the class loads, and the first check is immediate. Timer() starts a non-daemon
   * thread, which keeps the JVM running.
   */
  private FileSystemMonitor() {
    Timer timer = new Timer();
    TimerTask ttask = new FileSystemMonitorNotifier();
    timer.scheduleAtFixedRate(ttask, new Date(), TIMER_DELAY);
  }

  public static FileSystemMonitor getInstance() {
    return s_instance;
  }

  public void addListener(FileSystemListener fsListener){
    if (fsListener != null){
      listeners.add(fsListener);
    }
  }

  public void removeListener(FileSystemListener fsListener){
    if (fsListener != null){
      listeners.remove(fsListener);
    }
  }

  private class FileSystemMonitorNotifier extends TimerTask {

    @Override
    public void run() {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Got Into Run. Number of listeners: " + listeners.size());
      }
      try {
        for (FileSystemListener listener : listeners) {
          for (final FileSystemListenerBase.FileTime fileTime : listener.getFiles().values()) {
            File file = fileTime.getFile();
            long lastUpdatedTime = fileTime.getLastUpdateTime();
            if (file == null) {
              continue;
            }
            // A file seen before and now absent is reported removed once: its stored time drops
            // to 0, so the file created again is reported as changed.
            if (file.exists()) {
              long currentFileTime = file.lastModified();
              if (currentFileTime > lastUpdatedTime) {
                // The time is stored before the callback, so a throwing listener is not told about
                // the same change on the next run.
                fileTime.setLastUpdateTime(currentFileTime);
                if (LOG.isDebugEnabled()) {
                  try {
                    LOG.debug("Invoke FileChanged on file: " + file.getCanonicalPath());
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
                listener.fileChanged(file);
              }
            } else if (lastUpdatedTime > 0) {
              fileTime.setLastUpdateTime(0);
              listener.fileRemoved(file.getPath());
            }
          }
        }
      } catch (Throwable t) {
        // Catching Throwable keeps the Timer alive, since an escaping exception would cancel all
        // later runs. One failure still ends the rest of this pass.
        LOG.error("Exception while processing fileListeners", t);
      }
    }
  }
}
