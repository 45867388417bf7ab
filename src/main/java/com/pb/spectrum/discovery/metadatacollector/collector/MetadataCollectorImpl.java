/*
 * Wraps one metadata connection, opened from a provider in the constructor, and forwards schema
 * and entity metadata requests to it, turning ResourceConnectionException into
 * DiscoveryManagementException. The connection stays open until closeConnection is called, and
 * when it is null both lookups return null instead of failing.
 */
package com.pb.spectrum.discovery.metadatacollector.collector;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;

import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;

public class MetadataCollectorImpl implements MetadataCollector {
    private MetaDataConnection connection;

    private String source;

    public MetadataCollectorImpl(ResourceConnectionProvider resourceConnectionProvider, String connectionName,
            String sourceType) throws ResourceConnectionException {
        this.source = sourceType;
        try {
            // The provider is asked by source type and connection name, with null as the third
            // argument; the result is cast, so a provider returning another connection type fails
            // here with ClassCastException.
            connection = (MetaDataConnection) resourceConnectionProvider.createConnection(sourceType, connectionName,
                    null);
        } catch (ResourceConnectionException e) {
            throw e;
        }
    }

    @Override
    public List<EntityInfo> getCompleteSchema() throws DiscoveryManagementException {
        try {
            // Stays null, and is returned as null, when no connection was made, so callers must
            // check for null as well as for an empty list.
            List<EntityInfo> entityInfoList = null;
            if (connection != null) {
                entityInfoList = connection.getEntitySchema();
            }
            return entityInfoList;
        } catch (ResourceConnectionException e) {
            throw new DiscoveryManagementException(e.getMessage(), e);
        }
    }

    @Override
    public Map<EntityInfo, EntityItem> getEntityMetadata(List<EntityInfo> entityInfoList)
            throws DiscoveryManagementException {
        try {
            Map<EntityInfo, EntityItem> entityMetadataMap = null;
            if (connection != null) {
                entityMetadataMap = connection.getEntityMetadata(entityInfoList);
            }
            return entityMetadataMap;
        } catch (ResourceConnectionException e) {
            throw new DiscoveryManagementException(e.getMessage(), e);
        }

    }

    @Override
    public void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (ResourceException e) {
            // Failures while closing are ignored
        }
    }
    
    @Override
    public MetaDataConnection getConnection() {
        return connection;
    }

    @Override
    public String getSource() {
        return source;
    }

}
