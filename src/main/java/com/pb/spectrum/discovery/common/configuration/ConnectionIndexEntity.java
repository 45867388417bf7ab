package com.pb.spectrum.discovery.common.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The one map from connection name to the index that holds the connection's entities; it is
 * stored under a fixed id.
 */
public class ConnectionIndexEntity extends Entity {
    private Map<String, String> connectionNameIndexMap = new HashMap<>();

    /**
     * Every instance carries this same id, so all instances stand for the one stored record.
     * Changing the id would leave a map stored under the old id unreachable by id.
     */
    public ConnectionIndexEntity() {
        setId("65bfde80-3606-4e81-befc-fcef0c6ce8fd");
    }

    public Map<String, String> getConnectionNameIndexMap() {
        return connectionNameIndexMap;
    }

    public void setConnectionNameIndexMap(Map<String, String> connectionNameIndexMap) {
        this.connectionNameIndexMap = connectionNameIndexMap;
    }
}
