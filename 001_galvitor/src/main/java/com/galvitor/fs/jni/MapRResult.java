/*
 * Holds one row as read from the native side: the raw bytes with the row key at the front, plus
 * parallel arrays describing families, columns and cell versions. DecodeByteBuf runs a
 * RowColDecoder over each family's byte range and collects columns and values into a ParsedRow
 * through the inner callback. It then copies the filled prefixes of the ParsedRow arrays into this
 * object's fields. getKey and getJsonByteBufs instead expose the bytes as little-endian ByteBuffer
 * views, wrapping bufBytes on first use and caching the wrapper in bbuf.
 */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MapRResult {

  /**
   * Lazily created wrapper over bufBytes, which DecodeByteBuf replaces on every call.
   */
  private ByteBuffer bbuf;
  public byte[] bufBytes;
  public int bufSize;
  public int keyLength;
  public boolean isDelete;
  /**
   * Absolute buffer offsets where each family's data starts, in cfIds order.
   */
  public int[] familyOffsets;
  public int[] columnOffsets;
  public int[] columnLengths;
  public long[] timestamps;
  public int[] valueOffsets;
  public int[] valueLengths;
  public int[] isColDelete;
  public int[] isColDeleteExact;
  public int[] cfIds;
  public int[] cellsPerFamily;
  public int[] versions;
  public long rowTs;
  public long deleteTs;

  public MapRResult() {
    bbuf = null;
    columnOffsets = null;
    bufBytes = null;
    bufSize = 0;
    keyLength = 0;
    isDelete = false;
    columnLengths = null;
    timestamps = null;
    valueOffsets = null;
    valueLengths = null;
    isColDelete = null;
    isColDeleteExact = null;
    cfIds = null;
    cellsPerFamily = null;
    versions = null;
    // rowTs starts at -1 and deleteTs at 0 until they are assigned from outside.
    rowTs = -1;
    deleteTs = 0;
  }

  public String toString() {
    String res = String.format("buf size %d, key size %d, is_delete %b, rowTs %d, deleteTs %d", getBufSize(),
        getKeyLength(), getIsDelete(), getRowTs(), getDeleteTs());
    res = res + "\n Family offsets: " + Arrays.toString(familyOffsets);
    res = res + "\n Column offsets: " + Arrays.toString(getColumnOffsets());
    res = res + "\n Column lengths: " + Arrays.toString(getColumnLengths());
    res = res + "\n Value offsets: " + Arrays.toString(getValueOffsets());
    res = res + "\n Value lengths: " + Arrays.toString(getValueLengths());
    res = res + "\n Col delete: " + Arrays.toString(getIsColDelete());
    res = res + "\n Col delete exact: " + Arrays.toString(getIsColDeleteExact());
    res = res + "\n Timestamps: " + Arrays.toString(getTimeStamps());
    res = res + "\n CF Ids: " + Arrays.toString(getCfids());
    res = res + "\n Cells per family: " + Arrays.toString(getCellsPerFamily());
    res = res + "\n versions: " + Arrays.toString(versions());
    return res;
  }

  /**
   * Copies the first keyLength bytes into a new little-endian buffer, or returns null when
   * bufBytes is null. rewind resets the shared position first, and the bulk get leaves it at
   * keyLength.
   */
  public ByteBuffer getKey() {
    if (bbuf == null) {
      if (bufBytes != null) {
        bbuf = ByteBuffer.wrap(bufBytes);
      }
      if (bbuf == null) {
        return null;
      }
      bbuf.order(ByteOrder.LITTLE_ENDIAN);
    }
    bbuf.rewind();
    ByteBuffer keyBuf = ByteBuffer.allocate(getKeyLength());
    keyBuf.order(ByteOrder.LITTLE_ENDIAN);
    bbuf.get(keyBuf.array());
    return keyBuf;
  }

  /**
   * Maps each family id to a little-endian view of that family's bytes; the views share bufBytes.
   * cfIds must be set. Returns null when there is no buffer or no families.
   */
  public Map<Integer, ByteBuffer> getJsonByteBufs() throws IOException {
    Map<Integer, ByteBuffer> idBufMap = new HashMap<Integer, ByteBuffer>();
    if (bbuf == null) {
      if (bufBytes != null) {
        bbuf = ByteBuffer.wrap(bufBytes);
      }
      if (bbuf == null) {
        return null;
      }
    }
    bbuf.order(ByteOrder.LITTLE_ENDIAN);
    int nfamilies = cfIds.length;
    if (nfamilies == 0) {
      return null;
    } else if (nfamilies == 1) {
      // With one family, the whole slice from bbuf's current position is that family.
      ByteBuffer b = bbuf.slice();
      b.order(ByteOrder.LITTLE_ENDIAN);
      idBufMap.put(cfIds[0], b);
      return idBufMap;
    } else {
      for (int f = 0; f < nfamilies; f++) {
        // Offsets subtract keyLength. Example: keyLength 4, familyOffsets [4, 20] and limit 50
        // give family 0 at position 0 with 16 bytes and family 1 at position 16 with 30 bytes; the
        // last family runs to the limit.
        int offset = familyOffsets[f] - getKeyLength();
        int length = 0;
        if (f != (nfamilies - 1)) {
          length = familyOffsets[f + 1] - familyOffsets[f];
        } else {
          length = bbuf.limit() - familyOffsets[f];
        }
        ByteBuffer cfBuf = bbuf.slice();
        cfBuf.position(offset);
        cfBuf.limit(offset + length);
        cfBuf.order(ByteOrder.LITTLE_ENDIAN);
        idBufMap.put(cfIds[f], cfBuf);
      }
    }
    return idBufMap;
  }

  /**
   * Does nothing for an empty result or a row delete, and throws when a non-empty result lists no
   * families. prow is cleared first, so afterwards it holds only this row.
   */
  public void DecodeByteBuf(ParsedRow prow) throws IOException {
    if (isEmpty() || isDelete) {
      return;
    }
    bbuf = ByteBuffer.wrap(bufBytes);
    prow.Clear();
    MapRResultDecoderCallback cbs = new MapRResultDecoderCallback(prow);
    RowColDecoder dec = new RowColDecoder(cbs);
    int nfamilies = cfIds.length;
    if (nfamilies == 0) {
      throw new IOException("Number of familes for non-empty Result is 0");
    }
    cellsPerFamily = new int[nfamilies];
    int lastNumCols = 0;
    for (int f = 0; f < nfamilies; f++) {
      // Resetting these per family makes values that arrive before any field in the family become
      // columns of their own in the callback.
      prow.parseColumnCalled = false;
      prow.curNVal = 0;
      if (f != (nfamilies - 1)) {
        dec.Decode(bbuf, familyOffsets[f], familyOffsets[f + 1]);
      } else {
        dec.Decode(bbuf, familyOffsets[f], bbuf.limit());
      }
      // Derived from the growth in the column count: 3 columns after family 0 and 5 after family 1
      // give [3, 2].
      cellsPerFamily[f] = prow.getNumColumns() - lastNumCols;
      lastNumCols = prow.getNumColumns();
    }
    int numCols = prow.getNumColumns();
    int numVals = prow.getNumValues();
    // Column arrays and value arrays have separate lengths; versions[c] is the value count
    // recorded for column c.
    columnOffsets = new int[numCols];
    columnLengths = new int[numCols];
    versions = new int[numCols];
    System.arraycopy(prow.coff, 0, columnOffsets, 0, numCols);
    System.arraycopy(prow.clen, 0, columnLengths, 0, numCols);
    System.arraycopy(prow.nval, 0, versions, 0, numCols);
    valueOffsets = new int[numVals];
    valueLengths = new int[numVals];
    timestamps = new long[numVals];
    isColDelete = new int[numVals];
    isColDeleteExact = new int[numVals];
    System.arraycopy(prow.valoff, 0, valueOffsets, 0, numVals);
    System.arraycopy(prow.vallen, 0, valueLengths, 0, numVals);
    System.arraycopy(prow.ts, 0, timestamps, 0, numVals);
    System.arraycopy(prow.isDelete, 0, isColDelete, 0, numVals);
    System.arraycopy(prow.isDeleteExact, 0, isColDeleteExact, 0, numVals);
  }

  public ByteBuffer getByteBuf() {
    return bbuf;
  }

  public int getBufSize() {
    return bufSize;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public boolean getIsDelete() {
    return isDelete;
  }

  public int[] getColumnOffsets() {
    return columnOffsets;
  }

  public int[] getColumnLengths() {
    return columnLengths;
  }

  public int[] getValueOffsets() {
    return valueOffsets;
  }

  public int[] getValueLengths() {
    return valueLengths;
  }

  public int[] getIsColDelete() {
    return isColDelete;
  }

  public int[] getIsColDeleteExact() {
    return isColDeleteExact;
  }

  public long[] getTimeStamps() {
    return timestamps;
  }

  public int[] getCfids() {
    return cfIds;
  }

  public int[] getCellsPerFamily() {
    return cellsPerFamily;
  }

  public int[] versions() {
    return versions;
  }

  public long getRowTs() {
    return rowTs;
  }

  public long getDeleteTs() {
    return deleteTs;
  }

  public boolean isEmpty() {
    if (bufSize == 0) {
      return true;
    }
    return false;
  }

  // Callback for processing the rows/columns read from
  // JNI
  // At certain idx, record the:
  // 1. offset the value in "bbuf" byte buffer
  // 2. length of the value
  // 3. timestamp at which this version was written
  // 4. isDelete and isDeleteExact flags of this version
  private class MapRResultDecoderCallback implements RowColDecoderCallback {
    private ParsedRow prow; 
    public MapRResultDecoderCallback (ParsedRow prow) {
      this.prow = prow;
    }   
    @Override
    public void foundField(int fieldOffset, int fieldLen) {
      prow.curCoff = fieldOffset;
      prow.curClen = fieldLen;
      prow.curNVal = 0;
      prow.parseColumnCalled = true;
    }
    /**
     * Each value is added at once. Before any field, each value becomes its own column with offset
     * 0, length 0 and one version. After a field, the column is added when isLast is set, carrying
     * the number of values counted since the field. Example: a field followed by three values, the
     * third marked last, gives one column with 3 versions.
     */
    @Override
    public void foundValue(int valueOffset, int valueLength, long ts,
        boolean isLast, int isColDel, int isColDelExact) {
      prow.addValue(valueOffset, valueLength, ts, isColDel, isColDelExact);
      prow.curNVal++;
      if (!prow.parseColumnCalled) {
        prow.addColumn(0, 0, prow.curNVal);
        prow.curNVal = 0;
      } else if (isLast) {
        prow.addColumn(prow.curCoff, prow.curClen, prow.curNVal);
      }
    }   
  }
}
