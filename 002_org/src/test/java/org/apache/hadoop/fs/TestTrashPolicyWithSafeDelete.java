/*
 * Tests how many delete and getContentSummary calls TrashPolicyWithSafeDelete.deleteTrashInternal
 * makes when clearing a fixed trash tree under two item limits. generateTestDir builds the tree on
 * disk with a plain RawLocalFileSystem, then each test runs the policy over a counting
 * MockFileSystem and compares the call counts taken before and after. tearDown removes the whole
 * test directory so every test starts from the same tree.
 */
package org.apache.hadoop.fs;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * test trash policy with safe delete.
 */
public class TestTrashPolicyWithSafeDelete extends TestCase {
  private static final Path TEST_DIR =
      new Path(GenericTestUtils.getTempPath("testTrash"));

  private static final Path TRASH_DIR = new Path(TEST_DIR.toString() + "/trash");

  @Before
  public void setUp() throws IOException {
    // ensure each test initiates a FileSystem instance,
    // avoid getting an old instance from cache.
    FileSystem.closeAll();
  }

  /**
   * Writes through its own RawLocalFileSystem, not the mock, so building the tree leaves the
   * mock's counters untouched. The result is 10 directories and 33 one-byte files: dir1 and dir31
   * hold 12 files each, dir2 and dir32 hold 3, dir332 holds 2, and file4 sits directly in the
   * trash root.
   */
  private void generateTestDir(Configuration conf) throws IllegalArgumentException, IOException {
    FileSystem fs = new RawLocalFileSystem();
    fs.setConf(conf);

    /* create trash dir */
    fs.mkdirs(TRASH_DIR);
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir1"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir2"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir31"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir32"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir33"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir31/dir311"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir33/dir331"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir33/dir332"));
    fs.mkdirs(new Path(TRASH_DIR.toString() + "/dir3/dir33/dir332/dir3321"));

    for (int i = 0; i < 12; i++) {
      FileSystemTestHelper.writeFile(fs, new Path(TRASH_DIR.toString() + "/dir1" + "/file1" + i), 1);
    }

    for (int i = 0; i < 3; i++) {
      FileSystemTestHelper.writeFile(fs, new Path(TRASH_DIR.toString() + "/dir2" + "/file2" + i), 1);
    }

    for (int i = 0; i < 12; i++) {
      FileSystemTestHelper.writeFile(fs, new Path(TRASH_DIR.toString() + "/dir3/dir31" + "/file31" + i), 1);
    }

    for (int i = 0; i < 3; i++) {
      FileSystemTestHelper.writeFile(fs, new Path(TRASH_DIR.toString() + "/dir3/dir32" + "/file32" + i), 1);
    }

    for (int i = 0; i < 2; i++) {
      FileSystemTestHelper.writeFile(
          fs,
          new Path(TRASH_DIR.toString() + "/dir3/dir33/dir332" + "/file332" + i),
          1);
    }

    FileSystemTestHelper.writeFile(fs, new Path(TRASH_DIR.toString() + "/file4"), 1);
  }

  @Test
  public void testSafeDelete1() throws IOException {
    Configuration conf = new Configuration();
    generateTestDir(conf);

    // The key selects which TrashPolicy subclass getInstance builds, and the cast below depends on
    // it; a limit of 10 is below the 12 files in dir1 or dir31.
    conf.setClass("fs.trash.classname", TrashPolicyWithSafeDelete.class, TrashPolicy.class);
    conf.setInt("fs.trash.safe.delete.item.limit", 10);

    MockFileSystem fs = new MockFileSystem();
    fs.setConf(conf);

    TrashPolicy policy = TrashPolicy.getInstance(conf, fs, TEST_DIR);

    // Taking before-and-after values isolates the calls made by deleteTrashInternal from any the
    // policy made while being created.
    int deleteCountBefore = fs.getDeleteCount();
    int getContentSummaryCountBefore = fs.getContentSummaryCount();

    ((TrashPolicyWithSafeDelete) policy).deleteTrashInternal(TRASH_DIR);

    int deleteCountAfter = fs.getDeleteCount();
    int getContentSummaryCountAfter = fs.getContentSummaryCount();

    int deleteCount =  deleteCountAfter - deleteCountBefore;
    int contentSummaryCount = getContentSummaryCountAfter - getContentSummaryCountBefore;

    // These totals pin the exact traversal for this tree, so changing the tree, the limit or the
    // policy's walk changes them.
    assertEquals(8, deleteCount);
    assertEquals(18, contentSummaryCount);
  }

  @Test
  public void testSafeDelete2() throws IOException {
    Configuration conf = new Configuration();
    generateTestDir(conf);

    conf.setClass("fs.trash.classname", TrashPolicyWithSafeDelete.class, TrashPolicy.class);
    // A limit of 30 exceeds any single directory's file count but not the 33 files of the whole
    // tree.
    conf.setInt("fs.trash.safe.delete.item.limit", 30);

    MockFileSystem fs = new MockFileSystem();
    fs.setConf(conf);

    TrashPolicy policy = TrashPolicy.getInstance(conf, fs, TEST_DIR);

    int deleteCountBefore = fs.getDeleteCount();
    int getContentSummaryCountBefore = fs.getContentSummaryCount();

    ((TrashPolicyWithSafeDelete) policy).deleteTrashInternal(TRASH_DIR);

    int deleteCountAfter = fs.getDeleteCount();
    int getContentSummaryCountAfter = fs.getContentSummaryCount();

    int deleteCount =  deleteCountAfter - deleteCountBefore;
    int contentSummaryCount = getContentSummaryCountAfter - getContentSummaryCountBefore;

    // With the larger limit the policy needs fewer calls than the 8 deletes and 18 summaries seen
    // with a limit of 10.
    assertEquals(4, deleteCount);
    assertEquals(10, contentSummaryCount);
  }

  @Override
  protected void tearDown() throws IOException {
    // Deletes the parent test directory, not just the trash, so anything left when a deletion
    // stops short is cleared; failing here keeps stale files from skewing the next test's counts.
    File trashDir = new File(TEST_DIR.toUri().getPath());
    if (trashDir.exists() && !FileUtil.fullyDelete(trashDir)) {
      throw new IOException("Cannot remove data directory: " + trashDir);
    }
  }

  /* a mock filesystem to collect runtime data for delete */
  class MockFileSystem extends RawLocalFileSystem {
    /**
     * Counters start at zero for each new instance and are only ever incremented.
     */
    int deleteCount = 0;
    int contentSummaryCount = 0;

    public int getDeleteCount() {
      return deleteCount;
    }

    public int getContentSummaryCount() {
      return contentSummaryCount;
    }

    @Override
    public boolean delete(Path path, boolean recursive) throws IOException {
      // Counted before delegating, so a call that throws still counts.
      deleteCount++;
      return super.delete(path, recursive);
    }

    @Override
    public ContentSummary getContentSummary(Path f)
        throws IOException {
      // Counted before delegating, matching delete, so the two totals compare like for like.
      contentSummaryCount++;
      return super.getContentSummary(f);
    }
  }
}
