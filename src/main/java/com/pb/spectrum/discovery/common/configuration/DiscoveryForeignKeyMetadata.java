package com.pb.spectrum.discovery.common.configuration;

/**
 * A stored foreign key of a table, with the id and name of the table it refers to.
 */
public class DiscoveryForeignKeyMetadata extends DiscoveryRecordKeyMetadata {
    /**
     * Identify the table this key refers to, once by entity id and once by name.
     */
    private String referenceTableId;
    private String referenceTableName;

    public void setReferenceTableId(String referenceTableId) {
        this.referenceTableId = referenceTableId;
    }

    public void setReferenceTableName(String referenceTableName) {
        this.referenceTableName = referenceTableName;
    }
}
