/*
 * Holds a table's attribute message, access expressions, uuid bytes, audit flag and an optional
 * fid exactly as given to a constructor, and returns each through a getter with no setters.
 */
package com.galvitor.fs.tables;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;

/**
 * Holds properties of a table.
 *
 */
public class TableProperties {

    private Dbserver.TableAttr attr;
    private Dbserver.TableAces aces;
    private byte[] uuid;
    private boolean audit;
    private Common.FidMsg fid;

    public TableProperties(Dbserver.TableAttr attr, Dbserver.TableAces aces, byte[] uuid, boolean audit) {
        this.attr = attr;
        this.aces = aces;
        this.uuid = uuid;
        this.audit = audit;
        // The four-argument form leaves the fid null, so getTableFid returns null for such
        // instances.
        this.fid = null;
    }

    public TableProperties(Dbserver.TableAttr attr, Dbserver.TableAces aces, byte[] uuid, boolean audit, Common.FidMsg fid) {
        this.attr = attr;
        this.aces = aces;
        this.uuid = uuid;
        this.audit = audit;
        this.fid = fid;
    }

    public Dbserver.TableAttr getAttr() {
        return this.attr;
    }

    public Dbserver.TableAces getAces() {
        return this.aces;
    }

    public byte[] getUuid() {
        // Returns the held array itself, so a caller's changes to it are seen by later callers.
        return this.uuid;
    }

    public boolean getAuditEnabled() { return this.audit; }

    public Common.FidMsg getTableFid() { return this.fid; }
}
