/*
 * Checks how rows are encoded for puts and decoded from results. A put built from per-family
 * qualifier and value arrays becomes flat key-values, with first/last-cell flags and a byte total.
 * On completion, linked puts run one callback for each run of puts sharing a queue. A result
 * buffer of typed cell records is decoded into per-column offsets, versions, timestamps and delete
 * flags. The decoder rejects bad input, and error codes and user info compare as values. Buffers
 * are little-endian, as the decoder reads them.
 */
package com.galvitor.fs.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class RowEncodingTest {
  private static byte[] b(String s) {
    return s.getBytes();
  }

  /** Records each callback batch. */
  private static class Queue implements MapRCallBackQueue {
    final List<List<Object>> requests = new ArrayList<>();
    final List<List<Object>> responses = new ArrayList<>();

    @Override
    public void runCallbackChain(LinkedList<Object> reqs, LinkedList<Object> resps) {
      requests.add(reqs);
      responses.add(resps);
    }
  }

  @Test
  public void putCellsFlagsAndSizes() {
    // Two families with ids 1 and 2. The first has qualifiers a, a and bb, and the second has c.
    // Each cell has its own value and timestamp, and the key-values carry those per-cell
    // timestamps.
    MapRPut put = new MapRPut(b("row1"), new int[] {1, 2},
        new byte[][][] {{b("a"), b("a"), b("bb")}, {b("c")}},
        new byte[][][] {{b("v1"), b("v2"), b("v3")}, {b("v4")}}, 9L,
        new long[][] {{1L, 2L, 3L}, {4L}}, (byte) 2);
    MapRKeyValue[] kvs = put.getKeyValues();
    assertEquals(4, kvs.length);
    // Adjacent cells with the same qualifier form a group: the two a cells are its first and last.
    // bb stands alone, so it is both first and last.
    assertTrue(kvs[0].isFirstCell && !kvs[0].isLastCell);
    assertTrue(!kvs[1].isFirstCell && kvs[1].isLastCell);
    assertTrue(kvs[2].isFirstCell && kvs[2].isLastCell);
    assertEquals(3L, kvs[2].timestamp);
    // Three cells in family 1 and one in family 2.
    assertArrayEquals(new int[] {3, 1}, put.cellsPerFamily);
    // The total is the 4-byte row key plus, for each cell, its qualifier length, 2 value bytes and
    // an 8-byte timestamp: 4 + 11 + 11 + 12 + 11 = 49.
    assertEquals(4 + (1 + 2 + 8) * 2 + (2 + 2 + 8) + (1 + 2 + 8), put.rowTotalBytes());
    assertTrue(MapRPut.isBufferedPut(put));

    // Bit 0x10: no values, so the value array is not read.
    MapRPut deletes = new MapRPut(b("row"), 1, new byte[][] {b("q")}, null, 5L, (byte) 0x11);
    assertNull(deletes.getKeyValues()[0].value);
    assertEquals(5L, deletes.getKeyValues()[0].timestamp);
    // No value bytes are counted: a 3-byte key, a 1-byte qualifier and an 8-byte timestamp make
    // 12.
    assertEquals(3 + 1 + 8, deletes.rowTotalBytes());
    assertFalse(MapRPut.isBufferedPut(deletes));
  }

  @Test
  public void doneRunsOneCallbackPerRunOfSharedQueue() {
    Queue q1 = new Queue();
    Queue q2 = new Queue();
    // Each put's string is its request object. A null request is left out of every batch.
    MapRPut a = new MapRPut("A", q1);
    MapRPut skipped = new MapRPut(null, q1);
    MapRPut bb = new MapRPut("B", q1);
    MapRPut c = new MapRPut("C", q1);
    MapRPut d = new MapRPut("D", q2);
    a.next = skipped;
    skipped.next = bb;
    bb.next = c;
    c.next = d;
    // done walks the chain from a. Consecutive puts on the same queue share one callback. The null
    // request is dropped but ends the run, so A goes alone and B, C follow together. D on another
    // queue gets its own call, and the chain is unlinked.
    a.done();
    assertEquals(Arrays.asList(Arrays.asList("A"), Arrays.asList("B", "C")), q1.requests);
    // Without an error, each response is the success marker.
    assertEquals("MultiActionSuccess", q1.responses.get(1).get(0));
    assertEquals(Arrays.asList("D"), q2.requests.get(0));
    assertNull(a.next);

    Queue q3 = new Queue();
    MapRPut e = new MapRPut("E", q3);
    e.next = new MapRPut("F", q3);
    // A nonzero status makes every response in the batch one shared exception whose message names
    // the errno, e.g. ESTALE(116).
    e.setStatus(116);
    e.done();
    List<Object> errors = q3.responses.get(0);
    assertSame(errors.get(0), errors.get(1));
    assertTrue(((Exception) errors.get(0)).getMessage().contains("ESTALE(116)"));

    // A put built with flag byte 19 reports that its callback should be skipped.
    MapRPut buffered = new MapRPut(b("r"), 1, new byte[][] {b("q")}, new byte[][] {b("v")}, 1L, (byte) 19);
    assertTrue(buffered.shouldSkipCallBack());

    Queue direct = new Queue();
    LinkedList<Object> reqs = new LinkedList<Object>(Arrays.asList("x"));
    // callback passes the given request list straight to the queue, not a copy.
    new MapRPut("x", direct).callback(reqs, new LinkedList<Object>());
    assertSame(reqs, direct.requests.get(0));
  }

  private static ByteBuffer le(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  @Test
  public void resultDecodesFamiliesColumnsAndValues() throws IOException {
    // Layout: first the row key, then each family's records. A field record is a 2-byte length
    // followed by the column name. Each value record starts with a type byte and an 8-byte
    // timestamp, followed by an optional payload.
    ByteBuffer bb = le(256);
    bb.put(b("rk"));
    int fam1 = bb.position();
    bb.put((byte) 0x90).putLong(1L).put((byte) 1).put((byte) 'x');      // value before any field
    // c1 is where the column name starts, just past its 2-byte length.
    int c1 = bb.position() + 2;
    bb.putShort((short) 2).put(b("c1"));
    bb.put((byte) 0x10).putLong(100L).put((byte) 2).put(b("ab"));       // a version
    bb.put((byte) 0x94).putLong(90L);                                   // delete exact, last
    int c2 = bb.position() + 2;
    bb.putShort((short) 2).put(b("c2"));
    // The base timestamp record is not a cell, so c2 has one version, with timestamp 7.
    bb.put((byte) 22).putLong(5L);                                      // base timestamp
    bb.put((byte) 0x91).putLong(7L).putShort((short) 3).put(b("xyz"));  // Binary16, last
    int fam2 = bb.position();
    bb.put((byte) 0x81).putLong(50L);                                   // delete all, last
    int size = bb.position();

    MapRResult r = new MapRResult();
    r.bufBytes = Arrays.copyOf(bb.array(), size);
    r.bufSize = size;
    r.keyLength = 2;
    // These are the family ids and the offsets where each family's records begin.
    r.cfIds = new int[] {1, 2};
    r.familyOffsets = new int[] {fam1, fam2};
    r.DecodeByteBuf(new ParsedRow());

    // Here the per-family counts are columns: family 1 has the leading field-less column, c1 and
    // c2, and family 2 has one. Their versions are 1, 2, 1 and 1, which makes five cells.
    assertArrayEquals(new int[] {3, 1}, r.getCellsPerFamily());
    // Columns without a field record get offset and length 0.
    assertArrayEquals(new int[] {0, c1, c2, 0}, r.getColumnOffsets());
    assertArrayEquals(new int[] {0, 2, 2, 0}, r.getColumnLengths());
    assertArrayEquals(new int[] {1, 2, 1, 1}, r.versions());
    assertArrayEquals(new long[] {1L, 100L, 90L, 7L, 50L}, r.getTimeStamps());
    // Delete records carry no payload, so their value length is 0.
    assertArrayEquals(new int[] {1, 2, 0, 3, 0}, r.getValueLengths());
    assertEquals("ab", new String(r.bufBytes, r.getValueOffsets()[1], 2));
    assertEquals("xyz", new String(r.bufBytes, r.getValueOffsets()[3], 3));
    // Only family 2's record is flagged as a column delete, and only the last record of c1 as an
    // exact delete.
    assertArrayEquals(new int[] {0, 0, 0, 0, 1}, r.getIsColDelete());
    assertArrayEquals(new int[] {0, 0, 1, 0, 0}, r.getIsColDeleteExact());

    assertEquals("rk", new String(r.getKey().array()));
    Map<Integer, ByteBuffer> perFamily = r.getJsonByteBufs();
    // Family 1's buffer runs from its offset up to family 2's offset.
    assertEquals(fam2 - fam1, perFamily.get(1).remaining());
    // Family 2's buffer starts at its first record, whose type byte is 0x81.
    assertEquals(0x81, perFamily.get(2).get(perFamily.get(2).position()) & 0xff);
  }

  @Test
  public void decoderRefusesBadBuffersAndTypes() {
    RowColDecoder dec = new RowColDecoder(new RowColDecoderCallback() {
      @Override
      public void foundField(int offset, int length) {
      }

      @Override
      public void foundValue(int offset, int length, long ts, boolean last, int del, int exact) {
      }
    });
    ByteBuffer unknownType = le(9).put((byte) 0x85).putLong(1L);
    // A null buffer, an empty buffer, a range starting at the end, a range longer than the buffer,
    // and a record with a type the decoder does not know all raise IOException.
    for (Object[] c : new Object[][] {{null, 0, 0}, {le(0), 0, 0}, {le(4), 4, 4}, {le(4), 0, 5},
        {unknownType, 0, 9}}) {
      try {
        dec.Decode((ByteBuffer) c[0], (Integer) c[1], (Integer) c[2]);
        fail(Arrays.toString(c));
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void errorCodesAndUserInfo() {
    assertEquals(5, new IOExceptionWithErrorCode("x", 5).getErrorCode());
    assertEquals("ESTALE", Errno.toString(116));
    // An unknown errno prints as errno followed by the number.
    assertEquals("errno 9999", Errno.toString(9999));
    MapRUserInfo u1 = new MapRUserInfo("Alice A", "alice");
    MapRUserInfo u2 = new MapRUserInfo("Alice A", "alice");
    // Equality and hashCode ignore the user id but not the impersonation status.
    u2.SetUserID(7);
    assertEquals(u1, u2);
    assertEquals(u1.hashCode(), u2.hashCode());
    u2.SetImpersonationStatus(true);
    assertNotEquals(u1, u2);
  }
}
