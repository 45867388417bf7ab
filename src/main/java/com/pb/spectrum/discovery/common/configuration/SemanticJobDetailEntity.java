package com.pb.spectrum.discovery.common.configuration;

/**
 * Record of a running semantic analysis job: the connection and table it analyses.
 */
public class SemanticJobDetailEntity extends Entity {
    /**
     * These fields let a finished run be traced back to its connection and to the table entity
     * that receives its results.
     */
    private String connectionName;
    private String tableEntityId;

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getTableEntityId() {
        return tableEntityId;
    }

    public void setTableEntityId(String tableEntityId) {
        this.tableEntityId = tableEntityId;
    }
}
