/*
 * Hands out Netty byte buffers, direct or heap, whose size is rounded up to a power of two.
 * allocate picks the kind of buffer, and the private helpers retry a failed allocation up to
 * eleven times before rethrowing the OutOfMemoryError. When a metrics object is set, allocate
 * records the elapsed time and the requested size. setAllocator can replace the allocator, but the
 * helpers cast it to PooledByteBufAllocator, so any replacement must be of that class.
 */
package org.apache.hadoop.fs.outputV2;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;

import org.apache.hadoop.fs.statistics.HdfsClientPerformanceMetrics;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFSByteBufAllocater {
  static final Logger LOG = LoggerFactory.getLogger(DFSByteBufAllocater.class);

  public DFSByteBufAllocater(HdfsClientPerformanceMetrics performanceMetrics) {
    this.performanceMetrics = performanceMetrics;
  }

  /**
   * The default pool has zero heap arenas and one direct arena, with 16 MiB pages and maxOrder 0,
   * so each chunk is a single page.
   */
  protected ByteBufAllocator allocator =
      new PooledByteBufAllocator(true, 0, 1, 1024 * 1024 * 16, 0, 4, 64, false, 0);
  protected HdfsClientPerformanceMetrics performanceMetrics;

  public void setAllocator(ByteBufAllocator allocator) {
    this.allocator = allocator;
  }

  // Rounds a positive value up to the next power of two; non-positive values give 0.
  private static int align(int x) {
    if (x <= 0) {
      return 0;
    }
    int y;
    for (y = 1; y < x; y = y << 1)
      ;
    return y;
  }

  private ByteBuf directBuffer(int initialCapacity) {
    // For example, 3000 becomes 4096, and both the initial and maximum capacity are set to 4096,
    // so the buffer cannot grow past it.
    initialCapacity = align(initialCapacity);
    return directBuffer(initialCapacity, initialCapacity);
  }

  private ByteBuf directBuffer(int initialCapacity, int maxCapacity) {
    ByteBuf newBuf = null;
    boolean allocated = false;
    int tryTime = 0;
    PooledByteBufAllocator bufAllocator = (PooledByteBufAllocator) allocator;
    while (!allocated) {
      try {
        tryTime++;
        newBuf = bufAllocator.directBuffer(initialCapacity, maxCapacity);
        allocated = true;
      } catch (OutOfMemoryError oom) {
        LOG.debug("failed to allocate " + initialCapacity + ", try " + tryTime + " times");
        allocated = false;
        // tryTime is incremented before each attempt, so the eleventh failure rethrows the error.
        if (tryTime > 10) {
          throw oom;
        }
      }
    }
    return newBuf;
  }

  private ByteBuf nonDirectBuffer(int initialCapacity) {
    initialCapacity = align(initialCapacity);
    return nonDirectBuffer(initialCapacity, initialCapacity);
  }

  private ByteBuf nonDirectBuffer(int initialCapacity, int maxCapacity) {
    ByteBuf newBuf = null;
    boolean allocated = false;
    int tryTime = 0;
    PooledByteBufAllocator bufAllocator = (PooledByteBufAllocator) allocator;
    while (!allocated) {
      try {
        tryTime++;
        newBuf = bufAllocator.heapBuffer(initialCapacity, maxCapacity);
        allocated = true;
      } catch (OutOfMemoryError oom) {
        LOG.debug("failed to allocate " + initialCapacity + ", try " + tryTime + " times");
        allocated = false;
        if (tryTime > 10) {
          throw oom;
        }
      }
    }
    return newBuf;
  }

  public ByteBuf allocate(boolean isDirectMem, int newBufSize) {
    long start = Time.monotonicNowNanos();
    ByteBuf buf = null;
    if (isDirectMem) {
      buf = directBuffer(newBufSize);
    } else {
      buf = nonDirectBuffer(newBufSize);
    }
    // Metrics are optional; with null, allocation happens without any timing record.
    if (performanceMetrics != null) {
      performanceMetrics.addOpInfo(HdfsClientPerformanceMetrics.OpName.ALLOCATE,
          Time.monotonicNowNanos() - start, newBufSize);
    }
    return buf;
  }
}
