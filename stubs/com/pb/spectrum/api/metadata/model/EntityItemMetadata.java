// Stand-in for the platform's metadata model (stubs/).
package com.pb.spectrum.api.metadata.model;

import com.pb.spectrum.api.metadata.model.entity.EntityItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns, keys and properties of a table or view.
 */
public class EntityItemMetadata extends EntityItem {
    private final List<EntityItemColumnMetadata> entityColumns = new ArrayList<>();
    private final List<ForeignKeyMetadata> foreignKeys = new ArrayList<>();
    private final Map<String, Object> tableProperties = new HashMap<>();
    private RecordKeyMetadata primaryKey;

    public EntityItemMetadata(String nameInSource) {
        super(nameInSource);
    }

    public List<EntityItemColumnMetadata> getEntityColumns() {
        return entityColumns;
    }

    public List<ForeignKeyMetadata> getForeignKeys() {
        return foreignKeys;
    }

    public Map<String, Object> getTableProperties() {
        return tableProperties;
    }

    public RecordKeyMetadata getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(RecordKeyMetadata primaryKey) {
        this.primaryKey = primaryKey;
    }
}
