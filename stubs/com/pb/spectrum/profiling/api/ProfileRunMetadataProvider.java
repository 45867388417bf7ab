// Stand-in for the profiling engine's run lookup (stubs/).
package com.pb.spectrum.profiling.api;

/**
 * Gives the profiling runs of tables.
 */
public interface ProfileRunMetadataProvider {

    /**
     * Returns the latest run of the table of the connection, or null when it was never profiled.
     */
    ProfileRunMetadata getProfileRunMetadata(String connectionName, String tableName);
}
