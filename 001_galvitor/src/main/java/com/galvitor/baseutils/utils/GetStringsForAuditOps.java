/*
 * Turns a 64-bit mask of audit operations into a comma-separated list of operation names. It can
 * list either the operations whose bits are set or those whose bits are clear. Both methods walk
 * bits 1 through 63 in ascending order and match each bit position against the numbers of the
 * FSAuditOperations values. A match appends a fixed lower-case name plus a comma, and a position
 * with no matching operation adds nothing. The trailing comma is cut off at the end, so a mask
 * with no matching bits yields an empty string. The two methods hold identical name tables and
 * differ only in which bit value they skip.
 */
package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Common.FSAuditOperations;

/**
 * Stateless; every member is static, so no instance is needed.
 */
public class GetStringsForAuditOps {
    /**
     * Returns the names of operations whose bit is 1. Example: for a mask of 0b110 the result
     * names the operation numbered 1, then the one numbered 2, separated by a comma, provided both
     * numbers exist in FSAuditOperations.
     */
    public static String getDisabledOps(long disabledOpsVec) {
        // Each appended name carries its own trailing comma, which is trimmed once after the loop.
        StringBuilder disabledOps = new StringBuilder();
        // Bit i of the vector is set when the audit operation with number i is disabled.
        for (int i = 1; i < 64; i++) {
            // Shifting before the test means iteration i examines original bit i, so bit 0 is
            // never read. The shift is arithmetic, but after i shifts the lowest bit is still the
            // original bit i, including the sign bit when i is 63.
            disabledOpsVec = disabledOpsVec >> 1;
            // Clear bits mean the operation is not disabled, so they are passed over.
            if ((disabledOpsVec & 1) == 0) {
                continue;
            }

            // The chain compares against getNumber() at run time rather than fixed numbers, so
            // names follow whatever numbers the enum assigns. Only the first matching branch
            // appends for a given i.
            if (i == FSAuditOperations.AuditGetattr.getNumber()) {
                disabledOps.append("getattr,");
            } else if (i == FSAuditOperations.AuditSetattr.getNumber()) {
                disabledOps.append("setattr,");
            } else if (i == FSAuditOperations.AuditChown.getNumber()) {
                disabledOps.append("chown,");
            } else if (i == FSAuditOperations.AuditChperm.getNumber()) {
                disabledOps.append("chperm,");
            } else if (i == FSAuditOperations.AuditChgrp.getNumber()) {
                disabledOps.append("chgrp,");
            } else if (i == FSAuditOperations.AuditGetxattr.getNumber()) {
                disabledOps.append("getxattr,");
            } else if (i == FSAuditOperations.AuditListxattr.getNumber()) {
                disabledOps.append("listxattr,");
            } else if (i == FSAuditOperations.AuditSetxattr.getNumber()) {
                disabledOps.append("setxattr,");
            } else if (i == FSAuditOperations.AuditRemovexattr.getNumber()) {
                disabledOps.append("removexattr,");
            } else if (i == FSAuditOperations.AuditGetperm.getNumber()) {
                disabledOps.append("getperm,");
            } else if (i == FSAuditOperations.AuditRead.getNumber()) {
                disabledOps.append("read,");
            } else if (i == FSAuditOperations.AuditWrite.getNumber()) {
                disabledOps.append("write,");
            } else if (i == FSAuditOperations.AuditCreate.getNumber()) {
                disabledOps.append("create,");
            } else if (i == FSAuditOperations.AuditDelete.getNumber()) {
                disabledOps.append("delete,");
            } else if (i == FSAuditOperations.AuditMkdir.getNumber()) {
                disabledOps.append("mkdir,");
            } else if (i == FSAuditOperations.AuditReaddir.getNumber()) {
                disabledOps.append("readdir,");
            } else if (i == FSAuditOperations.AuditRmdir.getNumber()) {
                disabledOps.append("rmdir,");
            } else if (i == FSAuditOperations.AuditCreatesym.getNumber()) {
                disabledOps.append("createsym,");
            } else if (i == FSAuditOperations.AuditLookup.getNumber()) {
                disabledOps.append("lookup,");
            } else if (i == FSAuditOperations.AuditRename.getNumber()) {
                disabledOps.append("rename,");
            } else if (i == FSAuditOperations.AuditCreatedev.getNumber()) {
                disabledOps.append("createdev,");
            } else if (i == FSAuditOperations.AuditTruncate.getNumber()) {
                disabledOps.append("truncate,");
            } else if (i == FSAuditOperations.AuditDbCfcreate.getNumber()) {
                // Db operations are reported with a "table" prefix instead of their constant
                // names, and these strings are what the returned list contains.
                disabledOps.append("tablecfcreate,");
            } else if (i == FSAuditOperations.AuditDbCfdelete.getNumber()) {
                disabledOps.append("tablecfdelete,");
            } else if (i == FSAuditOperations.AuditDbCfmodify.getNumber()) {
                disabledOps.append("tablecfmodify,");
            } else if (i == FSAuditOperations.AuditDbCfscan.getNumber()) {
                disabledOps.append("tablecfScan,");
            } else if (i == FSAuditOperations.AuditDbGet.getNumber()) {
                disabledOps.append("tableget,");
            } else if (i == FSAuditOperations.AuditDbPut.getNumber()) {
                disabledOps.append("tableput,");
            } else if (i == FSAuditOperations.AuditDbScan.getNumber()) {
                disabledOps.append("tablescan,");
            } else if (i == FSAuditOperations.AuditDbTablecreate.getNumber()) {
                disabledOps.append("tablecreate,");
            } else if (i == FSAuditOperations.AuditDbTableinfo.getNumber()) {
                disabledOps.append("tableinfo,");
            } else if (i == FSAuditOperations.AuditDbTablemodify.getNumber()) {
                disabledOps.append("tablemodify,");
            } else if (i == FSAuditOperations.AuditGetpathforfid.getNumber()) {
                disabledOps.append("getpathforfid,");
            } else if (i == FSAuditOperations.AuditHardLink.getNumber()) {
                disabledOps.append("hardlink,");
            } else if (i == FSAuditOperations.AuditCdScan.getNumber()) {
                disabledOps.append("filescan,");
            } else if (i == FSAuditOperations.AuditFileOffload.getNumber()) {
                disabledOps.append("fileoffload,");
            } else if (i == FSAuditOperations.AuditFileRecall.getNumber()) {
                disabledOps.append("filerecall,");
            } else if (i == FSAuditOperations.AuditFileTierJobStatus.getNumber()) {
                disabledOps.append("filetierjobstatus,");
            } else if (i == FSAuditOperations.AuditFileTierJobAbort.getNumber()) {
                disabledOps.append("filetierjobabort,");
            } else if (i == FSAuditOperations.AuditFileTierRecallEvent.getNumber()) {
                disabledOps.append("filetierrecallevent,");
            } else if (i == FSAuditOperations.AuditFileTierOffloadEvent.getNumber()) {
                // A set bit whose number matches none of the constants above is dropped without
                // any message.
                disabledOps.append("filetieroffloadevent,");
            }
        }
        // The length guard keeps an empty builder from being shortened to -1, which would make
        // setLength throw.
        if (disabledOps.length() > 0) {
            disabledOps.setLength(disabledOps.length()-1);
        }
        // The result has no spaces and no trailing comma, for example "getattr,setattr" when those
        // two operations are selected.
        return disabledOps.toString();
    }

    /**
     * Complement of getDisabledOps for the same mask: names the operations whose bit is 0. A mask
     * of 0 lists every operation numbered 1 to 63 in ascending number order, while a mask of -1
     * (all bits set) returns an empty string.
     */
    public static String getEnabledOps(long disabledOpsVec) {
        StringBuilder enabledOps = new StringBuilder();
        // Bit i of the vector is set when the audit operation with number i is disabled.
        for (int i = 1; i < 64; i++) {
            // Same shift-then-test order as in getDisabledOps, so bit 0 plays no part here either.
            disabledOpsVec = disabledOpsVec >> 1;
            // Set bits mark disabled operations and are skipped; every clear bit falls through to
            // the name lookup.
            if ((disabledOpsVec & 1) == 1) {
                continue;
            }

            // This table must stay in step with the one in getDisabledOps, or the enabled and
            // disabled lists for one mask would stop being complements.
            if (i == FSAuditOperations.AuditGetattr.getNumber()) {
                enabledOps.append("getattr,");
            } else if (i == FSAuditOperations.AuditSetattr.getNumber()) {
                enabledOps.append("setattr,");
            } else if (i == FSAuditOperations.AuditChown.getNumber()) {
                enabledOps.append("chown,");
            } else if (i == FSAuditOperations.AuditChperm.getNumber()) {
                enabledOps.append("chperm,");
            } else if (i == FSAuditOperations.AuditChgrp.getNumber()) {
                enabledOps.append("chgrp,");
            } else if (i == FSAuditOperations.AuditGetxattr.getNumber()) {
                enabledOps.append("getxattr,");
            } else if (i == FSAuditOperations.AuditListxattr.getNumber()) {
                enabledOps.append("listxattr,");
            } else if (i == FSAuditOperations.AuditSetxattr.getNumber()) {
                enabledOps.append("setxattr,");
            } else if (i == FSAuditOperations.AuditRemovexattr.getNumber()) {
                enabledOps.append("removexattr,");
            } else if (i == FSAuditOperations.AuditGetperm.getNumber()) {
                enabledOps.append("getperm,");
            } else if (i == FSAuditOperations.AuditRead.getNumber()) {
                enabledOps.append("read,");
            } else if (i == FSAuditOperations.AuditWrite.getNumber()) {
                enabledOps.append("write,");
            } else if (i == FSAuditOperations.AuditCreate.getNumber()) {
                enabledOps.append("create,");
            } else if (i == FSAuditOperations.AuditDelete.getNumber()) {
                enabledOps.append("delete,");
            } else if (i == FSAuditOperations.AuditMkdir.getNumber()) {
                enabledOps.append("mkdir,");
            } else if (i == FSAuditOperations.AuditReaddir.getNumber()) {
                enabledOps.append("readdir,");
            } else if (i == FSAuditOperations.AuditRmdir.getNumber()) {
                enabledOps.append("rmdir,");
            } else if (i == FSAuditOperations.AuditCreatesym.getNumber()) {
                enabledOps.append("createsym,");
            } else if (i == FSAuditOperations.AuditLookup.getNumber()) {
                enabledOps.append("lookup,");
            } else if (i == FSAuditOperations.AuditRename.getNumber()) {
                enabledOps.append("rename,");
            } else if (i == FSAuditOperations.AuditCreatedev.getNumber()) {
                enabledOps.append("createdev,");
            } else if (i == FSAuditOperations.AuditTruncate.getNumber()) {
                enabledOps.append("truncate,");
            } else if (i == FSAuditOperations.AuditDbCfcreate.getNumber()) {
                enabledOps.append("tablecfcreate,");
            } else if (i == FSAuditOperations.AuditDbCfdelete.getNumber()) {
                enabledOps.append("tablecfdelete,");
            } else if (i == FSAuditOperations.AuditDbCfmodify.getNumber()) {
                enabledOps.append("tablecfmodify,");
            } else if (i == FSAuditOperations.AuditDbCfscan.getNumber()) {
                enabledOps.append("tablecfScan,");
            } else if (i == FSAuditOperations.AuditDbGet.getNumber()) {
                enabledOps.append("tableget,");
            } else if (i == FSAuditOperations.AuditDbPut.getNumber()) {
                enabledOps.append("tableput,");
            } else if (i == FSAuditOperations.AuditDbScan.getNumber()) {
                enabledOps.append("tablescan,");
            } else if (i == FSAuditOperations.AuditDbTablecreate.getNumber()) {
                enabledOps.append("tablecreate,");
            } else if (i == FSAuditOperations.AuditDbTableinfo.getNumber()) {
                enabledOps.append("tableinfo,");
            } else if (i == FSAuditOperations.AuditDbTablemodify.getNumber()) {
                enabledOps.append("tablemodify,");
            } else if (i == FSAuditOperations.AuditGetpathforfid.getNumber()) {
                enabledOps.append("getpathforfid,");
            } else if (i == FSAuditOperations.AuditHardLink.getNumber()) {
                enabledOps.append("hardlink,");
            } else if (i == FSAuditOperations.AuditCdScan.getNumber()) {
                enabledOps.append("filescan,");
            } else if (i == FSAuditOperations.AuditFileOffload.getNumber()) {
                enabledOps.append("fileoffload,");
            } else if (i == FSAuditOperations.AuditFileRecall.getNumber()) {
                enabledOps.append("filerecall,");
            } else if (i == FSAuditOperations.AuditFileTierJobStatus.getNumber()) {
                enabledOps.append("filetierjobstatus,");
            } else if (i == FSAuditOperations.AuditFileTierJobAbort.getNumber()) {
                enabledOps.append("filetierjobabort,");
            } else if (i == FSAuditOperations.AuditFileTierRecallEvent.getNumber()) {
                enabledOps.append("filetierrecallevent,");
            } else if (i == FSAuditOperations.AuditFileTierOffloadEvent.getNumber()) {
                enabledOps.append("filetieroffloadevent,");
            }
        }
        // Same trailing-comma trim as above; an empty builder is left untouched.
        if (enabledOps.length() > 0) {
            enabledOps.setLength(enabledOps.length()-1);
        }
        return enabledOps.toString();
    }
}
