/*
 * Checks fid strings of the form cid.cinum.uniq, made of three runs of decimal digits joined by
 * dots, and builds such strings from fid messages.
 */
package com.galvitor.fs.util;

import com.galvitor.fs.FidInfo;
import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.util.regex.Pattern;

public class Fids {
    /**
     * Must match the whole string: "12.3.456" passes, while "12.3", "-1.2.3" and "12.3.456 " fail.
     */
    private static final Pattern FID_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");

    public static boolean isFidString(String fid) {
        return fid != null && FID_PATTERN.matcher(fid).matches();
    }

    /**
     * Null also fails, and the exception message then begins with "null".
     */
    public static void validateFid(String fid) throws IOException {
        if (!isFidString(fid)) {
            throw new IOException(fid + ": Incorrect fid format");
        }
    }

    /**
     * Joins the three numbers with dots; for example cid 12, cinum 3 and uniq 456 give "12.3.456".
     */
    public static String fidToString(Common.FidMsg fid) {
        StringBuilder builder = new StringBuilder();
        builder.append(fid.getCid());
        builder.append(".");
        builder.append(fid.getCinum());
        builder.append(".");
        builder.append(fid.getUniq());
        return builder.toString();
    }

    public static String fidToString(FidInfo fid) {
        return fidToString(fid.getFidMsg());
    }
}
