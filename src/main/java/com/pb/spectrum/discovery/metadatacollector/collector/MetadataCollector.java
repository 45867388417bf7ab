package com.pb.spectrum.discovery.metadatacollector.collector;

import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;

import java.util.List;
import java.util.Map;

/**
 * Interface representing an object to collect metadata from connections
 * 
 *
 */
public interface MetadataCollector {
    /**
     * Retrieve the complete list of entities available from this collector
     * @return Complete schema (list of all entities with their properties) for this collector
     * @throws DiscoveryManagementException Exception object indicating a reason for error
     */
    List<EntityInfo> getCompleteSchema() throws  DiscoveryManagementException;
    
    /**
     * Retrieve the metadata associated with the entities
     * @param entityInfoList list of entities
     * @return map of entities with associated values
     * @throws DiscoveryManagementException
     */
    Map<EntityInfo,EntityItem> getEntityMetadata(List<EntityInfo> entityInfoList) throws  DiscoveryManagementException;

    /**
     * Releases the connection held by this collector; failures while closing are not reported to
     * the caller.
     */
    void closeConnection();
    
    /**
     * Returns the underlying connection, which is null if none was created.
     */
    MetaDataConnection getConnection();
    
    /**
     * Returns the source type given when the collector was built.
     */
    String getSource();
}
