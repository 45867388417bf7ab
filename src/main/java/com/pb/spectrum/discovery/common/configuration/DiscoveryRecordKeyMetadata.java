package com.pb.spectrum.discovery.common.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored key of a table: its name, type and columns, and for a primary key the ids of the
 * tables that refer to it.
 */
public class DiscoveryRecordKeyMetadata {
    private String name;
    private String keyType;
    private List<String> columnNames = new ArrayList<>();
    /**
     * Starts empty and has no setter. It is filled through getReferenceTables, which returns this
     * list itself rather than a copy.
     */
    private List<String> referenceTables = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public List<String> getReferenceTables() {
        return referenceTables;
    }
}
