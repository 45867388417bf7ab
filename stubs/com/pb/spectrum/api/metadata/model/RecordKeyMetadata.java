// Stand-in for the platform's metadata model (stubs/).
package com.pb.spectrum.api.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A key of a table: its name, type and columns in key order.
 */
public class RecordKeyMetadata {
    private final String name;
    private final String keyType;
    private final List<String> columnNames = new ArrayList<>();

    public RecordKeyMetadata(String name, String keyType) {
        this.name = name;
        this.keyType = keyType;
    }

    public String getName() {
        return name;
    }

    public String getKeyType() {
        return keyType;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }
}
