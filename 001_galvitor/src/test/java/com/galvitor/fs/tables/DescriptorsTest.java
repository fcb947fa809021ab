/*
 * Checks file-id records and table descriptors. A file id survives a write/read round trip with
 * its equality, hash and dotted string intact, and id strings are validated. Schema family lookups
 * by name and id, column permissions, and the JSON forms of an index descriptor and of
 * query-service parameters are also covered.
 */
package com.galvitor.fs.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.fs.FidInfo;
import com.galvitor.fs.beans.QueryServiceParam;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.impl.ExtIndexDescImpl;
import com.galvitor.fs.tables.impl.ExtIndexFieldDescImpl;
import com.galvitor.fs.tables.impl.SchemaUtil;
import com.galvitor.fs.util.Fids;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import org.apache.hadoop.fs.Path;
import org.json.JSONObject;
import org.junit.Test;

public class DescriptorsTest {
  @Test
  public void fidRoundTripAndStrings() throws Exception {
    // Three ids plus one extra long. A FidInfo with an empty long array is unequal, so the array
    // counts toward equality.
    FidInfo fid = new FidInfo(1, 2, 3, new long[] {42L});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    fid.writeFields(new DataOutputStream(bytes));
    FidInfo back = new FidInfo();
    back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    // writeFields and readFields must agree field for field, or the copy would not equal the
    // original.
    assertEquals(fid, back);
    assertEquals(fid.hashCode(), back.hashCode());
    assertNotEquals(fid, new FidInfo(1, 2, 3, new long[0]));
    assertEquals("1.2.3", fid.getFidStr());
    // An instance read again gives the new record's string.
    assertEquals("1.2.3", back.getFidStr());
    // The stream is reset so that only the second record is read into back.
    bytes.reset();
    new FidInfo(4, 5, 6, new long[0]).writeFields(new DataOutputStream(bytes));
    back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals("4.5.6", back.getFidStr());
    // A FidInfo rebuilt from its protobuf message prints the same dotted form.
    assertEquals("1.2.3", Fids.fidToString(new FidInfo(fid.getFidMsg())));
    assertTrue(Fids.isFidString("1.2.3"));
    // Two dotted parts do not make a fid string.
    assertFalse(Fids.isFidString("1.2"));
    try {
      // Non-numeric parts make validateFid throw IOException.
      Fids.validateFid("a.b.c");
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void tableDescriptors() throws Exception {
    Dbserver.ColumnFamilyAttr cf = Dbserver.ColumnFamilyAttr.newBuilder()
        .setSchFamily(Dbserver.SchemaFamily.newBuilder().setName("default").setId(1)).build();
    assertEquals(1, SchemaUtil.familyNameToId(Collections.singletonList(cf), "default"));
    // An unknown family name maps to 0, while an unknown id maps to null.
    assertEquals(0, SchemaUtil.familyNameToId(Collections.singletonList(cf), "other"));
    assertNull(SchemaUtil.familyIdToName(Collections.singletonList(cf), 2));
    assertTrue(new TableBasicAttrs(Dbserver.OpenBasicAttrs.newBuilder().setIsJson(true).build()).getIsJson());

    CFPermissions perms = new CFPermissions("cf");
    // Permissions are kept per column and per permission name, so readperm on q does not grant
    // writeperm.
    perms.addColPermission("q", "readperm", "u:1");
    assertTrue(perms.hasColPerm("q", "readperm"));
    assertFalse(perms.hasColPerm("q", "writeperm"));

    // One ascending field, an index name, a primary table path and the unique flag. toString
    // yields JSON that org.json reads back with those keys.
    ExtIndexDescImpl index = new ExtIndexDescImpl.Builder()
        .addIndexedField(new ExtIndexFieldDescImpl("a", ExtIndexFieldDesc.Order.Asc, false, false, null))
        .setIndexName("idx").setPrimaryTablePath(new Path("/t")).setUnique(true).build();
    JSONObject json = new JSONObject(index.toString());
    assertEquals("idx", json.getString("indexName"));
    assertEquals("/t", json.getString("primaryTablePath"));
    assertEquals("a", json.getJSONArray("indexedFields").getJSONObject(0).getString("fieldName"));

    // An enabled flag, a connection string and one connection parameter. toString again gives
    // JSON, with the parameters nested under connectionParams.
    JSONObject qs = new JSONObject(new QueryServiceParam(true, "zk:5181",
        Collections.singletonMap("k", "v")).toString());
    assertTrue(qs.getBoolean("enabled"));
    assertEquals("v", qs.getJSONObject("connectionParams").getString("k"));
  }
}
