package org.apache.hadoop.fs;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;

/**
 * TrashPolicy for Safe Delete Items.
 * Note: The different between this with TrashPolicyDefault is that:
 *  If the dir to delete is too large, TrashPolicyWithSafeDelete will
 *  do the actual delete work recursively, deleting large sub directories
 *  first before deleting the dir itself.
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
public class TrashPolicyWithSafeDelete extends TrashPolicyDefault {

  private static final Log LOG =
          LogFactory.getLog(TrashPolicyWithSafeDelete.class);

  private int safeDeleteItemLimit = 0;

  @Override
  public void initialize(Configuration conf, FileSystem fs) {
    super.initialize(conf, fs);
    this.safeDeleteItemLimit = conf.getInt(
        "fs.trash.safe.delete.item.limit",
        10000
        );
  }

  @Override
  public void initialize(Configuration conf, FileSystem fs, Path home) {
    super.initialize(conf, fs, home);
    this.safeDeleteItemLimit = conf.getInt(
        "fs.trash.safe.delete.item.limit",
        10000
        );
  }

  protected boolean deleteTrashInternal(Path path) throws IOException {
    // The trash directory passed in is always split into its subdirectories, whatever its size.
    return safeDelete(path, true);
  }

  /**
   * A directory whose count of files plus directories, itself included, exceeds
   * safeDeleteItemLimit is emptied one subdirectory at a time before the final recursive delete.
   * Smaller ones go in a single call. With the default 10000, a 25000-item subdirectory is split
   * further and a 500-item one is deleted whole.
   */
  private boolean safeDelete(Path path, boolean skipCheckLimit)
          throws IOException {
    if (skipCheckLimit
            || fs.getContentSummary(path).getFileAndDirectoryCount() >
            safeDeleteItemLimit) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DIR " + path +
                " in trash is too large, try safe delete.");
      }
      // Only subdirectories are descended into. Plain files are removed by the delete below.
      FileStatus[] fss = fs.listStatus(path);
      for (FileStatus subItem : fss) {
        if (subItem.isDirectory()) {
          safeDelete(subItem.getPath(),  false);
        }
      }
    }
    return fs.delete(path, true);
  }
}
