package com.pb.spectrum.discovery.common.configuration;

/**
 * A semantic type found in a column's values, with its probability.
 */
public class SemanticValue {
    private String value;
    /**
     * Boxed, so null means no probability was set. No range is enforced here.
     */
    private Float probability;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Float getProbability() {
        return probability;
    }

    public void setProbability(Float probability) {
        this.probability = probability;
    }
}
