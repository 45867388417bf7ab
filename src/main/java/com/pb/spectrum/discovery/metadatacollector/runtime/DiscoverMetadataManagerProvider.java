package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;

import java.util.List;

/**
 * Discovery of a connection's metadata, as the platform calls it.
 */
public interface DiscoverMetadataManagerProvider {

    /**
     * Starts a first discovery (firstDiscoveryRun true) or a re-discovery of the connection.
     */
    void startDiscovering(String connectionName, String sourceType, boolean firstDiscoveryRun,
            MetadataDiscoveryLicenseManagerProvider metadataDiscoveryLicenseManager)
            throws DiscoveryManagementException, LicenseException;

    /**
     * Cancels the running discovery of the connection and removes its entities.
     */
    void cancelDiscovery(String connectionName) throws DiscoveryManagementException;

    /**
     * Removes the discovered entities of the connection in the background.
     */
    void removeDiscoveredConnectionEntities(String connectionName);

    /**
     * Removes the discovered entities of each connection in the list.
     */
    void deleteConnectionEntities(List<String> connectionList) throws DiscoveryManagementException;

    /**
     * Merges the JSON into the stored entity of the connection.
     */
    boolean updateEntity(String connection, String entityID, String valueAsJson) throws DiscoveryManagementException;

    /**
     * Returns the overall discovery status of the connection, "none" when it has none.
     */
    String getDiscoveryStatus(String connectionName);

    /**
     * Returns the profiling run of the table, or null when it was never profiled.
     */
    ProfileResultMetadata getProfileStatus(String connectionName, String tableName);
}
