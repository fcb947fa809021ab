package com.galvitor.baseutils.filemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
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
    final List<String> removed = new CopyOnWriteArrayList<>();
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
      removed.add(filePath);
    }
  }

  private static void waitFor(List<File> calls, int count) throws InterruptedException {
    for (int i = 0; i < 800 && calls.size() < count; i++) {
      Thread.sleep(50);
    }
  }

  @Test
  public void changedAndRemovedFilesAreReportedAndAThrowingListenerIsSurvived() throws Exception {
    File f1 = tmp.newFile("one");
    File f2 = tmp.newFile("two");
    Recorder failing = new Recorder(true);
    failing.addFile(f1);
    Recorder good = new Recorder(false);
    good.addFile(f2);
    // Never seen, so never reported removed.
    good.addFile(new File(tmp.getRoot(), "absent"));
    File removed = tmp.newFile("removed");
    good.addFile(removed);
    good.removeFile(removed);
    File gone = tmp.newFile("gone");
    good.addFile(gone);
    assertTrue(gone.delete());

    long later = System.currentTimeMillis() + 10_000;
    f1.setLastModified(later);
    f2.setLastModified(later);
    removed.setLastModified(later);
    FileSystemMonitor monitor = FileSystemMonitor.getInstance();
    // The failing listener ends each pass it throws in, so it comes last.
    monitor.addListener(good);
    monitor.addListener(failing);
    waitFor(failing.changed, 1);
    assertEquals(1, failing.changed.size());
    assertEquals(Arrays.asList(f2), good.changed);
    assertEquals(Arrays.asList(gone.getPath()), good.removed);

    // A listener that removes itself during a pass ends no pass: the one after it is told in the
    // same pass, not in the next one 30 s later.
    File three = tmp.newFile("three");
    Recorder oneShot = new Recorder(false) {
      @Override
      public void fileChanged(File file) {
        super.fileChanged(file);
        monitor.removeListener(this);
      }
    };
    oneShot.addFile(three);
    Recorder after = new Recorder(false);
    after.addFile(three);
    three.setLastModified(System.currentTimeMillis() + 10_000);
    monitor.addListener(oneShot);
    monitor.addListener(after);

    // The failing listener's time was stored first, so it is not told again; the timer lives on,
    // and the removed file, created again, is reported as changed.
    assertTrue(gone.createNewFile());
    waitFor(good.changed, 2);
    long told = System.currentTimeMillis();
    waitFor(after.changed, 1);
    assertTrue(System.currentTimeMillis() - told < 15_000);
    assertEquals(Arrays.asList(three), oneShot.changed);
    monitor.removeListener(after);
    monitor.removeListener(good);
    monitor.removeListener(failing);
    assertEquals(1, failing.changed.size());
    assertEquals(Arrays.asList(f2, gone), good.changed);
    assertEquals(1, good.removed.size());
  }
}
