/*
 * Base record for every stored discovered object: its id, names, type, version and two optional
 * parts, the type-specific properties and the counters. Subclasses such as ConnectionIndexEntity
 * and SemanticJobDetailEntity add their own fields, and ConnectionIndexEntity fixes its id in its
 * constructor.
 */
package com.pb.spectrum.discovery.common.configuration;

import com.pb.spectrum.discovery.common.constants.DiscoveryEntities.ENTITY_TYPE;

/**
 * A discovered object (connection, table, view or column) as it is kept in the metadata store.
 */
public class Entity {
    private String id;
    private String name;
    private String nameInSource;
    private ENTITY_TYPE type;
    /**
     * Defaults to true, so an entity counts as searchable unless setSearchable(false) is called;
     * there is no getter for it here.
     */
    private boolean searchable = true;
    private long version;
    /**
     * Declared as EntityProperty, so it can hold a subclass such as ColumnProperty, TableProperty
     * or ConnectionProperty; it is null until set.
     */
    private EntityProperty properties;
    /**
     * Null until set, as are id, names and type; version defaults to 0.
     */
    private EntityAdditionalInfo entityAdditionalInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameInSource() {
        return nameInSource;
    }

    public void setNameInSource(String nameInSource) {
        this.nameInSource = nameInSource;
    }

    public ENTITY_TYPE getType() {
        return type;
    }

    public void setType(ENTITY_TYPE type) {
        this.type = type;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public EntityProperty getProperties() {
        return properties;
    }

    public void setProperties(EntityProperty properties) {
        this.properties = properties;
    }

    public EntityAdditionalInfo getEntityAdditionalInfo() {
        return entityAdditionalInfo;
    }

    public void setEntityAdditionalInfo(EntityAdditionalInfo entityAdditionalInfo) {
        this.entityAdditionalInfo = entityAdditionalInfo;
    }
}
