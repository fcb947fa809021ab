package org.apache.hadoop.maprfs;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathId;

/**
 * An abstract class that needs to be extended in the hadoop fs implementation
 * to support FID operations on the file system instance.
 */
public abstract class AbstractMapRFileSystem extends FileSystem implements Fid {

  /**
   * Abstract Method to be implemented in the concrete file system
   * implementation.
   * @return a pathId
   */
  @Override
  public abstract PathId createPathId();

  /**
   * Abstract Method to create fid for parentFid, name
   * @param parentFid the parent path fid
   * @param name of the file
   * @return opened stream for writing
   * @throws IOException if error in open
   */
  @Override
  public abstract FSDataOutputStream createFid(String parentFid,
                                               String name,
                                               boolean overWrite)
    throws IOException;

  /**
   * Copies the acl from srcFid to destFid.
   * @param srcFid the source fid.
   * @param destFid the destination fid.
   */
  public abstract int copyAce(Path srcFid, Path destFid) throws IOException;
}
