// Stand-in for the platform's data source type (stubs/).
package com.pb.spectrum.api.metadata.datasourceinfo;

/**
 * A named source connection and its source type.
 */
public class DataSourceInfo {
    private final String connectionName;
    private final String sourceType;

    public DataSourceInfo(String connectionName, String sourceType) {
        this.connectionName = connectionName;
        this.sourceType = sourceType;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getSourceType() {
        return sourceType;
    }
}
