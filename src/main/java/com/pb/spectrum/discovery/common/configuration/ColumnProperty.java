/*
 * Holds what discovery records about one column: its types, key and nullability flags, annotations
 * and the semantic types found in its values. Because it extends EntityProperty, it can be set as
 * an Entity's properties. Only spectrumDataType and semanticType have getters here; every other
 * field can only be set.
 */
package com.pb.spectrum.discovery.common.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties of a column entity: its types, flags and the semantic types found in its values.
 */
public class ColumnProperty extends EntityProperty {
    private boolean primaryKey;
    private String nativeType;
    private String runtimeType;
    private String spectrumDataType;
    private String sourceTableName;
    private boolean allowNull;
    private boolean updatable;
    private boolean searchable;
    /**
     * Boolean rather than boolean, so it stays null when never set, while the primitive flags
     * above default to false.
     */
    private Boolean autoIncremented;
    private Boolean currency;
    /**
     * Starts empty, but setAnnotations stores the reference as given, so a null map can replace
     * it.
     */
    private Map<String, String> annotations = new HashMap<>();
    private List<SemanticValue> semanticType = new ArrayList<>();

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    public void setRuntimeType(String runtimeType) {
        this.runtimeType = runtimeType;
    }

    public String getSpectrumDataType() {
        return spectrumDataType;
    }

    public void setSpectrumDataType(String spectrumDataType) {
        this.spectrumDataType = spectrumDataType;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setAutoIncremented(Boolean autoIncremented) {
        this.autoIncremented = autoIncremented;
    }

    public void setCurrency(Boolean currency) {
        this.currency = currency;
    }

    public void setAnnotations(Map<String, String> annotations) {
        this.annotations = annotations;
    }

    /**
     * Returns the live list, so values added to it change this property without calling
     * setSemanticType.
     */
    public List<SemanticValue> getSemanticType() {
        return semanticType;
    }

    public void setSemanticType(List<SemanticValue> semanticType) {
        this.semanticType = semanticType;
    }
}
