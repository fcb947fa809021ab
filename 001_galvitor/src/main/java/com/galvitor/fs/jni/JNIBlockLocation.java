/*
 * Public-field block location filled by a single constructor call. Note that the constructor takes
 * master third, before offset, which differs from the order of the fields.
 */
package com.galvitor.fs.jni;

public class JNIBlockLocation {
	public String[] names; 
	public String[] hosts;
	public long offset;
	public long length;
	public int cid;
	public int cinum;
	public int uniq;
	public String master;
	public long numDiskBlocks;

	public JNIBlockLocation(String[] names, String[] hosts, String master, long offset, long length, 
							int cid, int cinum, int uniq, long numDiskBlocks) {
		this.names = names;
		this.hosts = hosts;
		this.offset = offset;
		this.length = length;
		this.cid = cid;
		this.cinum = cinum;
		this.uniq = uniq;
		this.master = master;
		this.numDiskBlocks = numDiskBlocks;
	}
}
