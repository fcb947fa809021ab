package com.galvitor.fs.jni;

public class SFid
{
  long	offset;	/* file offset */
  int	cid;	    /* cluster id */
  int	cinum;	    /* cell id and inode # */
  int	uniq;	    /* uniquifier */
  /**
   * Only offset gets a non-zero default (-1); cid, cinum and uniq stay 0.
   */
  public SFid() { offset = -1; }
}
