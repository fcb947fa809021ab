/*
 * Checks AuditJsonFormatter by parsing each output line as a JSON object. The tests cover the
 * fields of a single key-value and a target user, and the fields left out for uid -1 and for an
 * unset key-value or target user. They also cover one line per key-value versus a single
 * "properties" array, the null results, and the names of the mirror and policy-server loggers.
 */
package com.galvitor.baseutils.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AuditJsonFormatterTest {
  private static final AuditJsonFormatter F = AuditJsonFormatter.getInstance();

  private static AuditRecord record(int uid) {
    return new AuditRecord("2026-12-18T10:00:00Z", "mkdir", "alice", uid, 20, "10.0.0.1", "/a", 0);
  }

  /** Parses every line as one JSON object. */
  private static JSONObject[] lines(String text) throws Exception {
    // split drops trailing empty strings, so a final newline adds no object.
    String[] parts = text.split("\n");
    JSONObject[] out = new JSONObject[parts.length];
    for (int i = 0; i < parts.length; i++) {
      out[i] = new JSONObject(parts[i]);
    }
    return out;
  }

  @Test
  public void singleKeyValueAndTargetUser() throws Exception {
    // The setters return the record, which lets them chain onto the constructor.
    JSONObject o = lines(F.formatAuditRecord(record(10).setKeyValue(new KeyValue("quota", "1", "2"))
        .setTargetUser("bob", 11, 21)))[0];
    assertEquals("2026-12-18T10:00:00Z", o.getJSONObject("timestamp").getString("$date"));
    assertEquals("mkdir", o.getString("operation"));
    assertEquals(10, o.getInt("uid"));
    assertEquals("quota", o.getString("property"));
    assertEquals("2", o.getString("newvalue"));
    assertEquals("bob", o.getString("targetUsername"));
    assertEquals(21, o.getInt("targetGid"));
    assertEquals(0, o.getInt("status"));
  }

  @Test
  public void noKeyValuesAndNoUid() throws Exception {
    // With uid -1, and no key-value or target user set, those fields must be absent from the
    // output.
    JSONObject o = lines(F.formatAuditRecord(record(-1)))[0];
    assertFalse(o.has("uid"));
    assertFalse(o.has("property"));
    assertFalse(o.has("targetUsername"));
    assertNull(F.formatAuditRecord(null));
    assertNull(new AuditStringFormatter().formatAuditRecord(record(1)));
  }

  @Test
  public void keyValueLists() throws Exception {
    // The null old value of "b" checks that a partly empty key-value is still written.
    List<KeyValue> kvs = Arrays.asList(new KeyValue("a", "1", "2"), new KeyValue("b", null, "3"));
    // singleRecord false must give one line for each key-value, in list order.
    JSONObject[] perEntry = lines(F.formatAuditRecord(record(1).setKeyValues(kvs, false)));
    assertEquals(2, perEntry.length);
    assertEquals("b", perEntry[1].getString("property"));

    // singleRecord true puts the whole list into one line's "properties" array.
    JSONObject[] single = lines(F.formatAuditRecord(record(1).setKeyValues(kvs, true)));
    assertEquals(1, single.length);
    JSONArray props = single[0].getJSONArray("properties");
    assertEquals("3", props.getJSONObject(1).getString("newvalue"));
    // An empty list yields no output; it is compared directly because lines would try to parse an
    // empty string.
    assertEquals("", F.formatAuditRecord(record(1).setKeyValues(Arrays.<KeyValue>asList(), false)));
  }

  @Test
  public void namedLoggers() {
    // The names are the ones each logger passes to the AuditRecordLogger constructor.
    assertEquals("MirrorAuditLogger", MirrorAuditRecordLogger.getInstance().getLogger().getName());
    assertEquals("PbsAuditLogger", PolicyServerAuditRecordLogger.getInstance().getLogger().getName());
  }
}
