/*
 * Immutable holder of an enabled flag, a ZooKeeper connect string and connection parameters,
 * rendered as a JSON object by toString.
 */
package com.galvitor.fs.beans;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class QueryServiceParam {
    private final String zookeeperConnect;
    private final Map<String, String> connectionParams;
    private final boolean isEnabled;

    public QueryServiceParam(boolean isEnabled,String zookeeperConnect, Map<String, String> params) {
        this.isEnabled = isEnabled;
        this.zookeeperConnect = zookeeperConnect;
        // A null map becomes an empty one; otherwise the map is copied, so later changes to the
        // caller's map do not show here. Guava's copyOf rejects null keys or values.
        this.connectionParams = (params == null) ? ImmutableMap.<String, String>of() : ImmutableMap.copyOf(params);
    }

    public boolean isEnabled()  { return isEnabled;}
    public String getZookeeperConnect() {
        return zookeeperConnect;
    }
    public Map<String, String> getConnectionParams() {
        return connectionParams;
    }


    @Override
    public String toString(){
        JSONStringer writer = null;
        try {
            // For example, enabled true, connect "h1:2181" and no params produce
            // {"enabled":true,"zookeeperConnect":"h1:2181","connectionParams":{}}.
            writer = new JSONStringer().object()
            .key("enabled")
            .value(isEnabled)
            .key("zookeeperConnect")
            .value(zookeeperConnect)
            .key("connectionParams")
            .value(new JSONObject(connectionParams))
            .endObject();
        } catch (JSONException e) {}
        return writer.toString();
    }

}
