package com.galvitor.fs.jni;

import java.util.Arrays;

/**
 * The columns and values decoded from one row, in growing parallel arrays: per column its offset,
 * length and number of values; per value its offset, length, timestamp and delete flags. The cur*
 * fields are the decoder's cursor for the column being read.
 */
public class ParsedRow {
  private static final int INITIAL_SIZE = 16;

  public int[] coff = new int[INITIAL_SIZE];
  public int[] clen = new int[INITIAL_SIZE];
  public int[] nval = new int[INITIAL_SIZE];
  public int[] valoff = new int[INITIAL_SIZE];
  public int[] vallen = new int[INITIAL_SIZE];
  public long[] ts = new long[INITIAL_SIZE];
  public int[] isDelete = new int[INITIAL_SIZE];
  public int[] isDeleteExact = new int[INITIAL_SIZE];

  public int curCoff;
  public int curClen;
  public int curNVal;
  public boolean parseColumnCalled;

  private int numColumns;
  private int numValues;

  public void Clear() {
    numColumns = 0;
    numValues = 0;
    curCoff = 0;
    curClen = 0;
    curNVal = 0;
    parseColumnCalled = false;
  }

  public void addValue(int offset, int length, long timestamp, int isColDel, int isColDelExact) {
    if (numValues == valoff.length) {
      int size = numValues * 2;
      valoff = Arrays.copyOf(valoff, size);
      vallen = Arrays.copyOf(vallen, size);
      ts = Arrays.copyOf(ts, size);
      isDelete = Arrays.copyOf(isDelete, size);
      isDeleteExact = Arrays.copyOf(isDeleteExact, size);
    }
    valoff[numValues] = offset;
    vallen[numValues] = length;
    ts[numValues] = timestamp;
    isDelete[numValues] = isColDel;
    isDeleteExact[numValues] = isColDelExact;
    numValues++;
  }

  public void addColumn(int offset, int length, int numVersions) {
    if (numColumns == coff.length) {
      int size = numColumns * 2;
      coff = Arrays.copyOf(coff, size);
      clen = Arrays.copyOf(clen, size);
      nval = Arrays.copyOf(nval, size);
    }
    coff[numColumns] = offset;
    clen[numColumns] = length;
    nval[numColumns] = numVersions;
    numColumns++;
  }

  public int getNumColumns() {
    return numColumns;
  }

  public int getNumValues() {
    return numValues;
  }
}
