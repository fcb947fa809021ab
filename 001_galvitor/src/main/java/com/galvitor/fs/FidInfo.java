/*
 * Holds a file identifier as three ints, cid, cinum and uniq, plus an array of long ips. It moves
 * the record between Hadoop-style binary streams and the protobuf FidMsg. writeFields and
 * readFields use the same field order. equals and hashCode both cover the three ints and the
 * contents of ips, so equal records hash alike.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Common;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableUtils;

/**
 * Internal class which encapsulates MapR FID, and ip addresses
 *
 */

public final class FidInfo{
    public int cid, cinum, uniq;
    /**
     * Starts as the shared empty array, so a FidInfo built by the no-argument or FidMsg
     * constructor has zero ips rather than null.
     */
    public long[] ips = DEFAULT_IPS;
    public final static long[] DEFAULT_IPS = new long[0];
    String fidStr;

    /**
     * All three parts stay -1 until assigned or read from a stream.
     */
    public FidInfo(){
        uniq = -1;
        cinum = -1;
        cid = -1;
    }

    public FidInfo(Common.FidMsg fid) {
        cid = fid.getCid();
        cinum = fid.getCinum();
        uniq = fid.getUniq();
    }


    /**
     * Clones ips so that later changes to the caller's array do not alter this record.
     */
    public FidInfo(int cid, int cinum, int uniq, long[] ips) {
        this.cid = cid;
        this.cinum = cinum;
        this.uniq = uniq;
        this.ips = ips.clone();
    }

    /**
     * Writes cid, cinum, uniq, the ips count and then each ip as variable-length numbers;
     * readFields must read in exactly this order.
     */
    public void writeFields(DataOutput out) throws IOException {
        WritableUtils.writeVInt(out, cid);
        WritableUtils.writeVInt(out, cinum);
        WritableUtils.writeVInt(out, uniq);
        WritableUtils.writeVInt(out, ips.length);
        for(final long l : ips) {
            WritableUtils.writeVLong(out, l);
        }
    }
    public void readFields(DataInput in) throws IOException {
        cid = WritableUtils.readVInt(in);
        cinum = WritableUtils.readVInt(in);
        uniq = WritableUtils.readVInt(in);
        fidStr = null;
        // Sized by the count that was written before the ips; a count of 0 gives an empty array.
        ips = new long[WritableUtils.readVInt(in)];
        for(int i = 0; i < ips.length; i++){
            ips[i] = WritableUtils.readVLong(in);
        }
    }
    @Override
    public boolean equals(Object other){
        if(!(other instanceof FidInfo)){
            return false;
        }
        final FidInfo otherFileId = (FidInfo)other;
        return otherFileId.cid == this.cid
                && otherFileId.cinum == this.cinum
                && otherFileId.uniq == this.uniq
                && Arrays.equals(otherFileId.ips, this.ips);
    }

    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        // Example with no ips: cid 1, cinum 2, uniq 3 gives ((31 + 1) * 31 + 2) * 31 + 3 = 30817.
        result = prime*result + cid;
        result = prime*result + cinum;
        result = prime*result + uniq;
        for(long ip : ips)
            result = prime*result + Long.hashCode(ip);
        return result;
    }
    public String toString(){
        return this.getClass() + "[ fid: " + cid + "."  + cinum + "." + uniq
                + ", ipaddrs: " + Arrays.toString(ips) + " ]";
    }
    /**
     * Built on the first call and reused until readFields reads another record, e.g. cid 2049,
     * cinum 32, uniq 5 gives "2049.32.5".
     */
    public String getFidStr(){
        if(fidStr == null)
            fidStr = cid + "." + cinum + "." + uniq;
        return fidStr;
    }
    /**
     * Carries only the three ints; ips is not part of the message.
     */
    public Common.FidMsg getFidMsg(){
        return Common.FidMsg.newBuilder().setCid(cid).setCinum(cinum).setUniq(uniq).build();
    }
}
