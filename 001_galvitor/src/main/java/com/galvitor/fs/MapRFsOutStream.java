/*
 * Buffers writes into 8192-byte pages obtained from the Inode and keeps one dirty page and the
 * current file position at a time. Each write finds or allocates the page that covers curPos_,
 * copies bytes at the offset inside that page and widens the page's valid range. The page goes
 * back to the inode through releaseDirty when the position leaves it, or when new bytes would not
 * join its valid range. close releases the last page and closes the inode. sync releases the page
 * under the lock, then asks the inode to sync up to the captured position outside the lock.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRUserInfo;
import com.galvitor.fs.jni.Page;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;

public class MapRFsOutStream extends OutputStream {

  public static final Log LOG = LogFactory.getLog(MapRFsOutStream.class);

  /**
   * Logs at error level, prefixed with the thread id and the inode's file name.
   */
  void pr(String s) {
    LOG.error(Thread.currentThread().getId() +
        " : " + inode_.filename() + s);
  }

  // Internal state.
  private int written_;    // Total bytes written
  private long curPos_;    // Current position in the file
  private Page curPage_;     // Current dirty page

  Inode inode_;            // Inode associated with this output stream
  /**
   * May be null; the counters are updated only when it is set.
   */
  private FileSystem.Statistics stats_;

  /**
   * The position starts at 0, and no page is allocated until the first write or sync needs one.
   */
  MapRFsOutStream(long clntPtr, long filePtr, String filename, FileSystem.Statistics stats, MapRUserInfo userInfo)
      throws IOException {
    inode_ = new Inode(clntPtr, filePtr, filename, this, LoggerProxy.InodeLogger, userInfo);
    written_ = 0;
    curPos_ = 0;
    curPage_ = null;
    stats_ = stats;
  }

  /**
   * inode_ doubles as the closed flag, because close sets it to null.
   */
  private void checkClosed() throws IOException
  {
    if (inode_ == null) {
      throw new IOException ("stream closed");
    }
  }

  public String getFidStr() throws IOException {
    checkClosed();
    return inode_.getFidStr();
  }

  public long[] getFidServers() throws IOException {
    checkClosed();
    return inode_.getFidServers();
  }

  public long getChunkSize() throws IOException {
    checkClosed();
    return inode_.getChunkSize();
  }

  // Number of bytes written, capped at Integer.MAX_VALUE on overflow
  public synchronized int size() {
	if (written_ < 0)
	  written_ = Integer.MAX_VALUE;
	return written_;
  }

  // Currently we write a Page when we leave the page.  We might be
  //  better of to let writes pile up
  void dropCurrentPage() throws IOException {
    // curPage_ is cleared before releaseDirty, so if the release throws, the stream no longer
    // holds a page that was already handed to the inode.
    if (curPage_ != null) {
      Page p = curPage_;
      curPage_ = null;
      inode_.releaseDirty(p);
    }
  }

  /**
   * Each loop pass copies at most up to the end of the current page. Example: curPos_=8190 and
   * length=5 give posInPage 8190 and lenInPage 2; curPos_ then becomes 8192, which lies outside
   * the page, so a new page is allocated and the remaining 3 bytes go at offset 0.
   */
  public synchronized void write(byte[] buffer, int bufOffset, int length) throws IOException {
    checkClosed();
    while (length > 0) {
      // Get current Page
      if (curPage_ == null || outsideCurrentPage()) {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
      }
      Page p = curPage_;

      // Figure out how much should go in this page
      int posInPage = (int) (curPos_ % 8192L);
      int lenInPage = 8192 - posInPage;

      if (lenInPage > length) {
        lenInPage = length;
      }
      // A page that already holds data only takes bytes that start inside its valid run or right
      // at its end. Example: with validStart 100 and validLen 50, posInPage 150 is accepted but
      // 151 is not, so after a seek the page is swapped for a fresh one.
      if (p.validLen > 0 && (posInPage > p.validStart + p.validLen || posInPage < p.validStart)) {
          dropCurrentPage();
          curPage_ = inode_.allocatePage(curPos_);
          p = curPage_;
      }
      // Insert it
      try {
        p.bbuf.position(posInPage);
        p.bbuf.put(buffer, bufOffset, lenInPage);
      }
      catch (Exception e) {
        LOG.error("*********** Exception: posInPage: " + posInPage + ", curpos " + curPos_ + ", lenInPage " + lenInPage + ", length " + length + ", pagedId " + p.pageId + ", validStart " + p.validStart + ", validLen "+ p.validLen + ", bufOffset "+ bufOffset + ", written_ " + written_+ ", buf.size " + buffer.length + "\nStack: ");
        e.printStackTrace();
        throw new IOException(e);
      }
      // The first bytes in a fresh page set its valid range; later contiguous bytes only move the
      // end outward and never shrink it.
      if (p.validLen == 0) {
        p.validStart = posInPage;
        p.validLen = lenInPage;
      } else if (posInPage > p.validStart + p.validLen || posInPage < p.validStart) {
          pr("Failed to handle non-contiguous write");
          return;
      } else {
        int validEnd = p.validStart + p.validLen;
        int newEnd = posInPage + lenInPage;
        if (newEnd > validEnd) {
          p.validLen = newEnd - p.validStart;
        }
      }
      // The stats count one write op for each page-sized chunk, so a single call that spans three
      // pages adds three ops.
      curPos_ += lenInPage;
      length -= lenInPage;
      bufOffset += lenInPage;
      written_ += lenInPage;
      if (stats_ != null) {
        stats_.incrementBytesWritten(lenInPage);
        stats_.incrementWriteOps(1);
      }
    }
  }

  /**
   * Follows the same page selection and valid-range rules as the bulk write, for a single byte.
   */
  public synchronized void write(int v) throws IOException {
    checkClosed();

    if (curPage_ == null || outsideCurrentPage()) {
      dropCurrentPage();
      curPage_ = inode_.allocatePage(curPos_);
    }
    Page p = curPage_;

    int posInBuf = (int) (curPos_ % 8192L);
    if (p.validLen > 0 && (posInBuf > p.validStart + p.validLen || posInBuf < p.validStart)) {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
        p = curPage_;
    }

    v &= 0xFF;
    // This is an absolute put, so the buffer's position is left unchanged.
    p.bbuf.put(posInBuf, (byte)v);
    curPos_++;

    if (p.validLen == 0) {
      p.validStart = posInBuf;
      p.validLen = 1;
    } else if (posInBuf > p.validStart + p.validLen || posInBuf < p.validStart) {
        pr("Failed to handle non-contiguous write");
        return;
    } else {
      int validEnd = p.validStart + p.validLen;
      int newEnd = posInBuf + 1;
      if (newEnd > validEnd) {
        p.validLen = newEnd - p.validStart;
      }
    }

    written_++;

    if (stats_ != null) {
      stats_.incrementBytesWritten(1);
      stats_.incrementWriteOps(1);
    }
  }

  /**
   * After the first close inode_ is null, so later calls do nothing. The inode is closed even when
   * writing the last page fails.
   */
  public synchronized void close() throws IOException {
    if (inode_ != null) {
      try {
        dropCurrentPage();
      } finally {
        inode_.close(true);
        inode_ = null;
      }
    }
  }

  /**
   * Does nothing; bytes reach the inode only when a page is released by write, seek, sync or
   * close.
   */
  public void flush() throws IOException {
    // do nothing
  }

  /**
   * The page is released before the position is read, so the sync covers every byte written so
   * far. syncUpto runs outside the monitor, so other threads can keep writing while it waits.
   */
  public void sync() throws IOException {
    Inode ino = null;
    long pos = 0;
    // Temporarily hold the mutex so no one else interferes
    synchronized (this) {
      if (inode_ != null) {
        dropCurrentPage();
        ino = inode_;
        pos = getPos();        
      }
    }
    // sync outside the lock
    if(ino != null) {
      ino.syncUpto(pos);
    }
  }

  /**
   * pageId << 13 equals pageId * 8192, which is the file offset where the page starts. Example:
   * page 2 covers offsets 16384 to 24575.
   */
  boolean outsideCurrentPage() {
    long pageOff = (curPage_.pageId << 13);
    return (curPos_ < pageOff || curPos_ >= pageOff + 8192L);
  }

  public long getPos() {
    return curPos_;
  }

  /**
   * Only moves the position; no bound beyond zero is checked. The page is released here only if
   * the old position already lay outside it, for example exactly at its end after filling it;
   * otherwise the next write decides.
   */
  public synchronized void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("Seeking before beginning, file: " + inode_.filename()+
          ", seeking to: " + pos);
    } else if (curPage_ == null) {
      curPos_ = pos;
      return;
    } else if (outsideCurrentPage()) {
      dropCurrentPage();
    }
    curPos_ = pos;
  }

  /**
   * Moves the position to the inode's current end of file, so that later writes append.
   */
  synchronized void seekToEof() throws IOException {
    seek(inode_.eof());
  }
}
