/*
 * Pairs a file path with its access-control entries, permission, error code and inherit flag, and
 * sorts entries by path.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Common;

import java.util.ArrayList;

import org.apache.hadoop.fs.permission.FsPermission;

public class FileAceEntry implements Comparable<FileAceEntry> {
	public String filePath;
        public ArrayList<Common.FileACE> aces;
	public boolean inherit;
	public FsPermission permission;
	public int error;

	/**
	 * inherit stays false when aceMoreInfo is null; the aces list is kept by reference.
	 */
	public FileAceEntry(String filePath, ArrayList<Common.FileACE> aces, int error, FileAceMoreInfo aceMoreInfo, FsPermission permission) {
		this.filePath = filePath;
		this.aces = aces;
                this.error = error;
                this.permission = permission;
		if (aceMoreInfo != null) {
			this.inherit = aceMoreInfo.getInherit();
		}
	}
	@Override
  public int compareTo(FileAceEntry compareEntry) {
		// Plain String order, so "/a/b" sorts before "/a/c".
		return this.filePath.compareTo(compareEntry.filePath);
  }
}
