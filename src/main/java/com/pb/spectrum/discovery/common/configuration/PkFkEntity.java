package com.pb.spectrum.discovery.common.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The primary-foreign key relations of one discovery run: for each primary key table, the ids of
 * the tables that refer to it and the relationships they refer with.
 */
public class PkFkEntity extends Entity {
    /**
     * Both maps are keyed by the primary key table. They have no setters and are filled through
     * the maps their getters return.
     */
    private Map<String, List<String>> pkFkRelatedTables = new HashMap<>();
    private Map<String, List<DiscoveredRelationship>> pkRelationshipInfoMap = new HashMap<>();

    public Map<String, List<String>> getPkFkRelatedTables() {
        return pkFkRelatedTables;
    }

    public Map<String, List<DiscoveredRelationship>> getPkRelationshipInfoMap() {
        return pkRelationshipInfoMap;
    }
}
