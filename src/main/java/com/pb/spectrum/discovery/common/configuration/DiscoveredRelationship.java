package com.pb.spectrum.discovery.common.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * A foreign key relationship between a referring table and the primary or unique key table it
 * refers to, with the ids and names of both sides' tables and columns.
 */
public class DiscoveredRelationship {

    /** OUT on the referring table, IN on the referred table. */
    public enum FKDIRECTION {
        IN, OUT
    }

    private String name;
    /**
     * Null until set. It tells whether this record sits on the referring side (OUT) or the
     * referred side (IN).
     */
    private FKDIRECTION fkdirection;
    /**
     * Each map pairs an entity id with its name. There are no setters, so callers fill the maps
     * the getters return.
     */
    private Map<String, String> fkTableIdNameMap = new HashMap<>();
    private Map<String, String> fkColumnIdNameMap = new HashMap<>();
    private Map<String, String> primaryUniqueTableIdNameMap = new HashMap<>();
    private Map<String, String> primaryUniqueColumnIdNameMap = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFkdirection(FKDIRECTION fkdirection) {
        this.fkdirection = fkdirection;
    }

    public Map<String, String> getFkTableIdNameMap() {
        return fkTableIdNameMap;
    }

    public Map<String, String> getFkColumnIdNameMap() {
        return fkColumnIdNameMap;
    }

    public Map<String, String> getPrimaryUniqueTableIdNameMap() {
        return primaryUniqueTableIdNameMap;
    }

    public Map<String, String> getPrimaryUniqueColumnIdNameMap() {
        return primaryUniqueColumnIdNameMap;
    }
}
