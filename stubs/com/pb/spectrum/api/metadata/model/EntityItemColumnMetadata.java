// Stand-in for the platform's metadata model (stubs/).
package com.pb.spectrum.api.metadata.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A column of a table or view: its name, native and runtime types and flags.
 */
public class EntityItemColumnMetadata {

    /** Whether the column allows nulls, in the order of the JDBC constants. */
    public enum NullType {
        NoNulls, Nullable, Unknown
    }

    private final String columnName;
    private final String nativeType;
    private final String runtimeType;
    private final NullType nullType;
    private final boolean updatable;
    private final boolean searchable;
    private final Boolean autoIncremented;
    private final Boolean currency;
    private final Map<String, String> annotations = new HashMap<>();

    public EntityItemColumnMetadata(String columnName, String nativeType, String runtimeType, NullType nullType,
            boolean updatable, boolean searchable, Boolean autoIncremented, Boolean currency) {
        this.columnName = columnName;
        this.nativeType = nativeType;
        this.runtimeType = runtimeType;
        this.nullType = nullType;
        this.updatable = updatable;
        this.searchable = searchable;
        this.autoIncremented = autoIncremented;
        this.currency = currency;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the column name as the source writes it, in quotes.
     */
    public String getNameInSource() {
        return "\"" + columnName + "\"";
    }

    public String getNativeType() {
        return nativeType;
    }

    public String getRuntimeType() {
        return runtimeType;
    }

    public NullType getNullType() {
        return nullType;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public Boolean getAutoIncremented() {
        return autoIncremented;
    }

    public Boolean getCurrency() {
        return currency;
    }

    /**
     * Returns the source's annotations of the column; a JDBC source has none.
     */
    public Map<String, String> getAnnotations() {
        return annotations;
    }
}
