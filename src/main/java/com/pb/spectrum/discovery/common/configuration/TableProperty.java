/*
 * Holds what discovery records about a table or view: source connection and schema, maps of schema
 * and translator properties, child ids and names, keys and relationships. Lists and maps start
 * empty and setters replace them with the references given, while primaryKeyMetadata stays null
 * until set.
 */
package com.pb.spectrum.discovery.common.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties of a table or view entity: schema, columns, keys and relationships.
 */
public class TableProperty extends EntityProperty {
    private String sourceConnectionName;
    private String schema;
    private Map<String, Object> entitySchemaPropertiesMap = new HashMap<>();
    private Map<String, Object> entityTranslatorPropertiesMap = new HashMap<>();
    /**
     * childIds and childNames are separate lists; nothing here keeps them the same length or in
     * the same order.
     */
    private List<String> childIds = new ArrayList<>();
    private List<String> childNames = new ArrayList<>();
    /**
     * Can only be set; there is no getter for the foreign keys here.
     */
    private List<DiscoveryForeignKeyMetadata> foreignKeys = new ArrayList<>();
    /**
     * Has no default, unlike the lists, so a reader of getPrimaryKeyMetadata has to allow for
     * null.
     */
    private DiscoveryRecordKeyMetadata primaryKeyMetadata;
    private List<DiscoveredRelationship> relationshipObjectList = new ArrayList<>();

    public void setSourceConnectionName(String sourceConnectionName) {
        this.sourceConnectionName = sourceConnectionName;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setEntitySchemaPropertiesMap(Map<String, Object> entitySchemaPropertiesMap) {
        this.entitySchemaPropertiesMap = entitySchemaPropertiesMap;
    }

    public void setEntityTranslatorPropertiesMap(Map<String, Object> entityTranslatorPropertiesMap) {
        this.entityTranslatorPropertiesMap = entityTranslatorPropertiesMap;
    }

    public List<String> getChildIds() {
        return childIds;
    }

    public void setChildIds(List<String> childIds) {
        this.childIds = childIds;
    }

    public void setChildNames(List<String> childNames) {
        this.childNames = childNames;
    }

    public void setForeignKeys(List<DiscoveryForeignKeyMetadata> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    public DiscoveryRecordKeyMetadata getPrimaryKeyMetadata() {
        return primaryKeyMetadata;
    }

    public void setPrimaryKeyMetadata(DiscoveryRecordKeyMetadata primaryKeyMetadata) {
        this.primaryKeyMetadata = primaryKeyMetadata;
    }

    /**
     * There is no setter, so relationships are added through this live list.
     */
    public List<DiscoveredRelationship> getRelationshipObjectList() {
        return relationshipObjectList;
    }
}
