package com.galvitor.baseutils.filemonitor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemMonitorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static class Recorder extends FileSystemListenerBase {
    final List<File> changed = new CopyOnWriteArrayList<>();
    final boolean fail;

    Recorder(boolean fail) {
      this.fail = fail;
    }

    @Override
    public void fileChanged(File file) {
      changed.add(file);
      if (fail) {
        throw new IllegalStateException("listener failure");
      }
    }

    @Override
    public void fileRemoved(String filePath) {
    }
  }

  private static void waitFor(List<File> calls, int count) throws InterruptedException {
    for (int i = 0; i < 800 && calls.size() < count; i++) {
      Thread.sleep(50);
    }
  }

  @Test
  public void changedFilesAreReportedAndAThrowingListenerIsSurvived() throws Exception {
    File f1 = tmp.newFile("one");
    File f2 = tmp.newFile("two");
    Recorder failing = new Recorder(true);
    failing.addFile(f1);
    Recorder good = new Recorder(false);
    good.addFile(f2);
    good.addFile(new File(tmp.getRoot(), "absent"));
    File removed = tmp.newFile("removed");
    good.addFile(removed);
    good.removeFile(removed);

    long later = System.currentTimeMillis() + 10_000;
    f1.setLastModified(later);
    FileSystemMonitor monitor = FileSystemMonitor.getInstance();
    monitor.addListener(failing);
    waitFor(failing.changed, 1);
    assertEquals(1, failing.changed.size());

    // The failing listener's time was stored first, so it is not told again; the timer lives on.
    f2.setLastModified(later);
    removed.setLastModified(later);
    monitor.addListener(good);
    waitFor(good.changed, 1);
    monitor.removeListener(good);
    monitor.removeListener(failing);
    assertEquals(1, failing.changed.size());
    assertEquals(1, good.changed.size());
    assertEquals(f2, good.changed.get(0));
  }
}
