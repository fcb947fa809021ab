/*
 * Exposes a MapRFileSystem through Hadoop's AbstractFileSystem interface. The constructor
 * initializes the wrapped instance with the same URI and configuration and hands it this object's
 * statistics, so both layers count into one place. Most operations forward straight to that
 * instance. createInternal turns the create flags into booleans, mkdir checks the parent itself
 * before delegating, and getServerDefaults builds defaults from the wrapped instance and the
 * configuration.
 */
package com.galvitor.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.AbstractFileSystem;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.Progressable;

public class MFS extends AbstractFileSystem {

	public static final Log LOG = LogFactory.getLog(AbstractFileSystem.class);

	/**
	 * One wrapped instance per MFS; every forwarding method below uses it.
	 */
	private final MapRFileSystem maprfs = new MapRFileSystem();

	public MFS() throws URISyntaxException, IOException {
      this(null, null);
  }

	public MFS(URI uri, Configuration conf) throws URISyntaxException,
			IOException {
		// The last argument is the URI's own port, which is -1 when the URI names none.
		super(uri, uri.getScheme(), false, uri.getPort());
		maprfs.initialize(uri, conf);
        maprfs.setStatistics(statistics);
	}

	@Override
	public FSDataOutputStream createInternal(Path p,
			EnumSet<CreateFlag> flag, FsPermission absolutePermission,
			int bufferSize, short replication, long blockSize,
			Progressable progress, Options.ChecksumOpt checksumOpt,
			boolean createParent) throws AccessControlException,
			FileAlreadyExistsException, FileNotFoundException,
			ParentNotDirectoryException, UnsupportedFileSystemException,
			UnresolvedLinkException, IOException {
          boolean createIfNonExistant = false,
            append = false, overwrite = false;
          // Only CREATE, APPEND and OVERWRITE are read; any other flag in the set is ignored.
          // Example: {CREATE, OVERWRITE} sets createIfNonExistant and overwrite to true and leaves
          // append false.
          for (Iterator<CreateFlag> it = flag.iterator(); it.hasNext(); ){
            CreateFlag f = it.next();
            if (f == CreateFlag.CREATE){
              createIfNonExistant = true;
            } else if (f == CreateFlag.APPEND){
              append = true;
            } else if (f == CreateFlag.OVERWRITE){
              overwrite = true;
            }
          }
		// createParent is forwarded as is, so creating missing parents is left to the wrapped
		// create.
		return maprfs.create(p, 128, absolutePermission,
				createIfNonExistant, append, overwrite, bufferSize,	replication, blockSize, progress,
				createParent);
	}

	@Override
	public void checkPath(Path path) {
		// Keeps the text from the first '/' onward and resolves it against the wrapped
		// filesystem's URI before the base check. An unqualified "/a/b" is therefore checked as
		// that URI's scheme and authority plus /a/b.
		String pathStr = path.toString().substring(
				path.toString().indexOf('/'));
		super.checkPath(new Path(new Path(maprfs.getUri()), pathStr));
	}

	@Override
	public boolean delete(Path f, boolean recursive)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
		return maprfs.delete(f, recursive);
	}


	@Override
	public BlockLocation[] getFileBlockLocations(Path p, long start, long len)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
          // The wrapped call takes a FileStatus rather than a Path, so the status is fetched
          // first.
          FileStatus file = maprfs.getFileStatus(p);
          return maprfs.getFileBlockLocations(file, start, len);
        }

	@Override
	public FileChecksum getFileChecksum(Path path)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	  return maprfs.getFileChecksum(path);
	}

	@Override
	public FileStatus getFileStatus(Path p)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	    return maprfs.getFileStatus(p);
	}

	@Override
	public FsStatus getFsStatus() throws AccessControlException,
			FileNotFoundException, IOException {
	  return maprfs.getStatus();
	}

	@Override
	public FsServerDefaults getServerDefaults() throws IOException {

	  Configuration conf = maprfs.getConf();
	  // Arguments follow the FsServerDefaults order: block size; bytes per checksum (512 if
	  // io.bytes.per.checksum is unset); a fixed 64 KiB write packet size; replication; file
	  // buffer size (4096 if io.file.buffer.size is unset); no transfer encryption; a trash
	  // interval of 0; and CRC32 checksums.
	  return new FsServerDefaults(
	      maprfs.getDefaultBlockSize(),
	      conf.getInt("io.bytes.per.checksum",512),
	      64 * 1024,
	      maprfs.getDefaultReplication(),
	      conf.getInt("io.file.buffer.size", 4 * 1024),
	      false,
	      0L,
	      DataChecksum.Type.CRC32);

	}

	@Override
	public int getUriDefaultPort() {
		// Taken from the wrapped URI; -1 if that URI has no port.
		return maprfs.getUri().getPort();
	}

	@Override
	public FileStatus[] listStatus(Path p) throws AccessControlException,
			FileNotFoundException, UnresolvedLinkException, IOException {
	  return maprfs.listStatus(p);
	}

	@Override
	public void mkdir(Path p, FsPermission permission, boolean createParent)
			throws AccessControlException, FileAlreadyExistsException,
			FileNotFoundException, UnresolvedLinkException, IOException {
	  // The checks run only when there is a parent, so the root goes straight to mkdirs.
	  Path parent = p.getParent();
	    if (parent != null) {
	      // A missing parent is an error only when createParent is false; otherwise mkdirs is left
	      // to create it.
	      if (!maprfs.exists(parent)) {
	        if (!createParent) {
	          throw new FileNotFoundException(
	              "Cannot create directory because parent directory not present and createParent is false");
	        }
	      } else {
	        // Example: for /a/b where /a is a file, this throws ParentNotDirectoryException before
	        // anything is created.
	        FileStatus parentStatus = maprfs.getFileStatus(parent);
	        if (!parentStatus.isDirectory()) {
	          throw new ParentNotDirectoryException("Parent " + parent
	              + " is not a directory");
	        }
	      }
	    }
	    maprfs.mkdirs(p, createParent, permission);
	  }

	@Override
	public FSDataInputStream open(Path p, int bufferSize)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	  return maprfs.open(p, bufferSize);
	}

	@Override
	public boolean supportsSymlinks() {
		// Always true; createSymlink forwards to the wrapped filesystem.
		return true;
	}

	public void createSymlink(Path target, Path link, boolean createParent)
			throws IOException, UnresolvedLinkException {
	  maprfs.createSymlink(target, link, createParent);
	}

	@Override
	public void renameInternal(Path src, Path dst)
			throws AccessControlException, FileAlreadyExistsException,
			FileNotFoundException, ParentNotDirectoryException,
			UnresolvedLinkException, IOException {
	  maprfs.rename(src, dst);
	}

	@Override
	public void setOwner(Path p, String user, String group)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	  maprfs.setOwner(p, user, group);

	}

	@Override
	public void setPermission(Path p, FsPermission permission)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	  maprfs.setPermission(p, permission);

	}

	@Override
	public boolean setReplication(Path p, short replication)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	  return maprfs.setReplication(p, replication);
	}

	@Override
	public void setTimes(Path p, long mtime, long atime)
			throws AccessControlException, FileNotFoundException,
			UnresolvedLinkException, IOException {
	  maprfs.setTimes(p, mtime, atime);
	}

	@Override
	public void setVerifyChecksum(boolean verifyChecksum)
			throws AccessControlException, IOException {
	  maprfs.setVerifyChecksum(verifyChecksum);
	  }
  }
