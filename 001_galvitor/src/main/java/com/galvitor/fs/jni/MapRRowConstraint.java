package com.galvitor.fs.jni;

/**
 * Column and version selection passed unchanged to native calls, such as UpdateAndGetRPC, and held
 * by MapRScan.
 */
public class MapRRowConstraint {
public int[] families;
public int[] columnsPerFamily;
public byte[][] columns;
public int numFamilies;
public int numColumns;
public int maxVersions;
public long minStamp;
public long maxStamp;
public boolean getDeletes;
public boolean idOnlyProjection;
public boolean readAllCfs;
// When we have a json decoder, we want to read exactly
// the components the user projected. Everything else
// is discarded.
// When we don't have a json decoder, we want to read
// all components but set the properties which tell us which
// components were projected.
public int[] componentsOrdinalProjected = null;
/**
 * Number of valid entries in componentsOrdinalProjected. It is 0 by default.
 */
public int numComponentsOrdinalProjected = 0; 
public boolean readAllComponents = false; 
}
