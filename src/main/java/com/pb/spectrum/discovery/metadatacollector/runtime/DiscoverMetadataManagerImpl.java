/*
 * Runs and manages metadata discovery for a named connection against a document store, keeping
 * each connection's data in its own index. startDiscovering resolves or allocates that index
 * through a shared name-to-index map, bumps the connection entity's version, and runs a
 * MetadataDiscoveryManager as a first run or a rediscovery. It then writes status, asset counts
 * and primary/foreign key links back to the stored entities. Any failure is written as an error
 * status on the connection entity, and an audit method is called. Other public methods cancel a
 * running discovery by polling its status, remove a connection's entities on a background thread,
 * update single entities, and read discovery or profile status. initialize marks discoveries that
 * a server shutdown left in progress as incomplete.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.configuration.ConnectionProperty;
import com.pb.spectrum.discovery.common.configuration.DiscoveredRelationship;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.EntityAdditionalInfo;
import com.pb.spectrum.discovery.common.configuration.PkFkEntity;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.collector.MetadataCollector;
import com.pb.spectrum.discovery.metadatacollector.collector.MetadataCollectorFactory;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.DataBaseSystemSchemaProviderFactory;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.MetadataDiscoveryManager;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic.SemanticAnalysisManager;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreAliasQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.edv.dvcore.dvprovider.engine.core.impl.RuntimeTypeManager;
import com.pb.spectrum.profiling.api.ProfileRunMetadata;
import com.pb.spectrum.profiling.api.ProfileRunMetadataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for the interface DiscoverMetadataManagerProvider
 *
 */
public class DiscoverMetadataManagerImpl implements DiscoverMetadataManagerProvider {

    private static final Logger logger = LoggerFactory.getLogger(DiscoverMetadataManagerImpl.class);

    /**
     * Collaborators are injected through the setters below, and no method checks them for null, so
     * each one must be set before any method that uses it runs.
     */
    private ResourceConnectionProvider resourceConnectionProvider;
    private StorePersistenceManager storePersistenceManager;
    private StoreAliasQueryManagerImpl storeAliasQueryManager;
    private StoreIndexQueryManagerImpl storeIndexQueryManager;
    /**
     * Set by setDataBaseSystemSchemaProviderFactory near the end of the class, and handed to every
     * MetadataDiscoveryManager that startDiscovering builds.
     */
    private DataBaseSystemSchemaProviderFactory dataBaseSystemSchemaProviderFactory;
    /**
     * Ceiling for the connection entity version. setConnectionEntityVersion wraps to 0 once a
     * stored version reaches it, so adding 1 can never overflow a long.
     */
    private static final long VERSION_MAX = Long.MAX_VALUE;
    private RuntimeTypeManager runtimeTypeManager;
    private EntityOperation entityOperation;
    private SemanticAnalysisManager semanticAnalysisManager;
    private ProfileRunMetadataProvider profileRunMetadataProvider;


    public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
        this.storePersistenceManager = storePersistenceManager;
    }

    public void setStoreAliasQueryManager(StoreAliasQueryManagerImpl storeAliasQueryManager) {
        this.storeAliasQueryManager = storeAliasQueryManager;
    }

    public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
        this.storeIndexQueryManager = storeIndexQueryManager;
    }

    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }

    public void setRuntimeTypeManager(RuntimeTypeManager runtimeTypeManager) {
        this.runtimeTypeManager = runtimeTypeManager;
    }

    public void setEntityOperation(EntityOperation entityOperation) {
        this.entityOperation = entityOperation;
    }

    public void setSemanticAnalysisManager(SemanticAnalysisManager semanticAnalysisManager) {
        this.semanticAnalysisManager = semanticAnalysisManager;
    }

    public void setProfileRunMetadataProvider(ProfileRunMetadataProvider profileRunMetadataProvider) {
        this.profileRunMetadataProvider = profileRunMetadataProvider;
    }
    /**
     * Method to start the discovery of metadata for specific connection
     *
     * @param connectionName  Connection name
     * @param sourceType      Data source type (Ex: Oracle)
     * @param firstDiscoveryRun true for a first discovery, false for a re-discovery
     * @param metadataDiscoveryLicenseManager license manager used to check the connector license
     */
    public void startDiscovering(String connectionName, String sourceType, boolean firstDiscoveryRun, MetadataDiscoveryLicenseManagerProvider metadataDiscoveryLicenseManager)
            throws DiscoveryManagementException, LicenseException {

        // Two flags guard the finally block. If the license check fails, or discovery is aborted,
        // the closing asset-count, error-status and pk-fk updates are skipped.
        boolean licenseAvailable = true;
        // Stays empty until createIndexName resolves it. Most failure handlers reassign it from
        // createConnectionEntityOnExceptions, so the finally block writes to the index resolved
        // there.
        String indexName = "";
        long version;
        MetadataCollector metadataCollector = null;
        // One map is reused across phases. It first carries the create time, is then cleared for
        // the completion status, and on failure receives the error fields, both from
        // updateErrorReason and again in the finally block.
        Map<String, Object> statusUpdate = new HashMap<>();
        boolean discoveryCompletedSuccessfully = true;
        String errorReason = "";
        boolean discoveryAborted = false;
        try {

            // If building the collector throws, metadataCollector stays null and the finally block
            // has no connection to close.
            metadataCollector = MetadataCollectorFactory.createCollector(resourceConnectionProvider, connectionName, sourceType);

            // check license
            if (metadataCollector.getConnection() != null) {
                // The license is checked only when the collector has a connection. A null license,
                // or a connection that rejects it, raises LicenseException, which the handler
                // below catches to set licenseAvailable to false.
                License license = metadataDiscoveryLicenseManager.getLicense("SDF");

                if (license == null || !metadataCollector.getConnection().isLicensed(license)) {
                    String errorMsg = String.format("The connector for connection %s is not licensed.", connectionName);
                    throw new LicenseException(errorMsg);
                }
            }

            // Get the index name for persistence

            indexName = createIndexName(connectionName);

            // Extract and set new version value to latest connection entity on store
            version = setConnectionEntityVersion(indexName, connectionName);

            //remove last discovery run's pk-fk joinCondition entity
            List<String> pkFkEntityToRemove = new ArrayList<>();
            // This fixed id is the pk-fk entity that updatePkTablesWithRelatedTables reads back at
            // the end. Deleting it here removes the previous run's entry before this run's
            // discovery starts.
            pkFkEntityToRemove.add("8881bfaf-3bb6-4f50-be67-fc3ea55e663e");

            storePersistenceManager.delete(indexName, pkFkEntityToRemove);

            // Create the connection discovery entity
            entityOperation.getConnectionEntity(indexName, connectionName, sourceType, true, false);

            // The create time goes out as the DiscoveryOverallStatus update, after the connection
            // entity has been created.
            statusUpdate.put(
                    Constant.DISCOVERY_PROCESS_STATUS_FIELDS.CreateDateTime.toString(),
                    new Date());

            // Wait a fixed period for the entity to be persisted
            Thread.sleep(1000);

            entityOperation.updateConnectionEntity(indexName, connectionName,
                    Constant.CONNECTION_UPDATE_FIELDS.DiscoveryOverallStatus, statusUpdate);

            registerInfoAuditLogDiscoveryStarted(connectionName, "Discovery started at " + new Date());

            // Start the discovery of metadata
            MetadataDiscoveryManager metadataDiscoveryManager = new MetadataDiscoveryManager(metadataCollector,
                    runtimeTypeManager,
                    indexName,
                    connectionName,
                    sourceType,
                    version,
                    storePersistenceManager,
                    storeIndexQueryManager,
                    entityOperation,
                    semanticAnalysisManager);

            metadataDiscoveryManager.setDataBaseSystemSchemaProviderFactory(dataBaseSystemSchemaProviderFactory);

            // The caller's flag picks the path: true runs a full discovery, false runs a
            // rediscovery over the same index and version.
            if(firstDiscoveryRun){
                metadataDiscoveryManager.discoverMetadata();
            }
            else {
                metadataDiscoveryManager.reDiscoverMetadata();
            }

            // The map is cleared so that the earlier create time is not sent again with the
            // completion status.
            statusUpdate.clear();

            statusUpdate.put(
                    Constant.DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryProcessStatus.toString(),
                    Constant.DISCOVERY_PROCESS_STATUS.DiscoveryComplete.toString());

            // The metadata discovery status is set to complete only when the discovery call
            // returns without throwing.
            entityOperation.updateConnectionEntity(indexName, connectionName,
                    Constant.CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus, statusUpdate);

            registerInfoAuditLogMetadataDiscoveryFinished(connectionName, "Metadata discovery finished at " + new Date());
        } catch (ResourceConnectionException rce) {
            logger.error("Error connecting to the source...", rce);
            discoveryCompletedSuccessfully = false;
            errorReason = rce.getMessage();
            indexName = createConnectionEntityOnExceptions(connectionName, sourceType, statusUpdate, errorReason);
            registerErrorAuditLogMetadataDiscoveryFailed(connectionName, "Metadata discovery failure reason: " + rce.getMessage());
        } catch (DiscoveryManagementException dme) {
            logger.error("Error discovering metadata...", dme);
            discoveryCompletedSuccessfully = false;
            errorReason = dme.getMessage();
            indexName = createConnectionEntityOnExceptions(connectionName, sourceType, statusUpdate, errorReason);
            registerErrorAuditLogMetadataDiscoveryFailed(connectionName, "Metadata discovery failure reason: " + dme.getMessage());
        } catch (LicenseException e) {
            licenseAvailable = false;
            errorReason =  e.getMessage();
            logger.error(errorReason);
            createConnectionEntityOnExceptions(connectionName, sourceType, statusUpdate, errorReason);
            registerErrorAuditLogMetadataDiscoveryFailed(connectionName, "Discovery stopped reason: " + errorReason);
        } catch (DiscoveryAbortException e) {
            //Discovery is aborted, update the status
            entityOperation.markAbortComplete(indexName, connectionName, e.getStatus());
            discoveryAborted = true;
        } catch (Exception e) {
            logger.error(String.format("Unhandled error while discovering metadata for connection %s...", connectionName), e);
            discoveryCompletedSuccessfully = false;
            errorReason = e.getMessage();
            indexName = createConnectionEntityOnExceptions(connectionName, sourceType, statusUpdate, errorReason);
            registerErrorAuditLogMetadataDiscoveryFailed(connectionName, "Metadata discovery failure reason: " + e.getMessage());
        } finally {
            // Closing the collector's connection in finally releases it on every exit path, once
            // the collector has been created.
            if (metadataCollector != null) {

                metadataCollector.closeConnection();
            }

            // When not skipped, these closing steps run after success and after failure alike:
            // refresh the asset count, write the error status if the run failed, reset the
            // progress count, and merge the pk-fk links into the table entities.
            if (licenseAvailable && !discoveryAborted) {
                try {
                    // AssetCount is updated with a null map, so no field values come from this
                    // method for that update.
                    entityOperation.updateConnectionEntity(indexName, connectionName,
                            Constant.CONNECTION_UPDATE_FIELDS.AssetCount, null);

                    // On failure, the error status and reason are written again together with the
                    // error-complete progress count. The statusUpdate map is cleared first, so
                    // only these two fields are sent.
                    if (!discoveryCompletedSuccessfully) {
                        statusUpdate.clear();
                        statusUpdate.put(
                                Constant.DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryProcessStatus.toString(),
                                Constant.DISCOVERY_PROCESS_STATUS.DiscoveryError.getStatus());
                        statusUpdate.put(
                                Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(), errorReason);

                        entityOperation.updateConnectionEntity(indexName, connectionName,
                                Constant.CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus, statusUpdate);
                        entityOperation.updateConnectionEntity(indexName, connectionName,
                                Constant.CONNECTION_UPDATE_FIELDS.DiscoveryErrorCompleteProgressCount, null);
                    }
                    entityOperation.resetDiscoveryProgressCount(indexName, connectionName);
                    updatePkTablesWithRelatedTables(indexName);
                } catch (DiscoveryManagementException e) {
                    logger.error(String.format("Error updating the status of connection %s...", connectionName), e);
                } catch (DiscoveryAbortException e) {
                    entityOperation.markAbortComplete(indexName, connectionName, e.getStatus());
                }
            }
        }
    }

    /**
     * Used by the failure handlers. It resolves the index, makes sure a connection entity exists,
     * waits one second, then writes DiscoveryError with the reason. An abort or interrupt while
     * creating the entity is ignored, so the error status is still written, and the index is
     * returned for the caller's finally block.
     */
    private String createConnectionEntityOnExceptions(String connectionName,
                                                      String sourceType,
                                                      Map<String, Object> statusUpdate,
                                                      String errorReason) throws DiscoveryManagementException {

        String indexName = createIndexName(connectionName);
        try {
            entityOperation.getConnectionEntity(indexName, connectionName, sourceType, true, false);

            // Wait a fixed period for the entity to be persisted

            Thread.sleep(1000);

        } catch (DiscoveryAbortException | InterruptedException da) {

        }

        updateErrorReason(connectionName, indexName, statusUpdate, errorReason);
        return indexName;
    }

    /**
     * Adds DiscoveryProcessStatus=DiscoveryError and the reason to the caller's map, then sends
     * them as the MetadataDiscoveryStatus update. Because the map is the caller's own, these
     * fields remain in it until the caller clears it.
     */
    private void updateErrorReason(String connectionName, String indexName,
                                   Map<String, Object> statusUpdate, String errorReason) throws DiscoveryManagementException {
        statusUpdate.put(
                Constant.DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryProcessStatus.toString(),
                Constant.DISCOVERY_PROCESS_STATUS.DiscoveryError.getStatus());
        statusUpdate.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(), errorReason);
        try {
            entityOperation.updateConnectionEntity(indexName, connectionName,
                    Constant.CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus, statusUpdate);
        } catch (DiscoveryAbortException e) {
        }
    }


    /**
     * Cancels the currently running discovery for the specified connection
     *
     * @param connectionName Connection name
     */
    public void cancelDiscovery(String connectionName) throws DiscoveryManagementException {
        // The connection's index comes from entityOperation, not from the shared map that
        // createIndexName maintains.
        String index = entityOperation.getConnectionEntityIndexName(connectionName);

        try {
            // Setting the overall status to abort-in-progress is the signal to the running
            // discovery. The semantic analysis for the connection is then asked to abort as well.
            storePersistenceManager.updateEntity(index, connectionName,
                    "properties.overallDiscoveryStatus.currentStatus",
                    Constant.DISCOVERY_OVERALL_STATUS.DiscoveryAbortInProgress);

            //Cancel Semantic
            semanticAnalysisManager.abortSemanticAnalysis(connectionName);

            // Polls once per second. checkIfDiscoveryAborted reports state by throwing
            // DiscoveryAbortException, and the loop ends only when that status is
            // DiscoveryAbortComplete and no semantic job entry for the connection is left in
            // discovery_searchquery_index. If the check returns normally, polling simply
            // continues.
            while (true) {
                Thread.sleep(1000);
                try {
                    entityOperation.checkIfDiscoveryAborted(index, connectionName);
                } catch (DiscoveryAbortException e) {
                    if (e.getStatus().equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryAbortComplete.getStatus())) {
                        //cleanup is done. Delete the connection once no semantic jobs remain in the searchquery_index
                        List<SemanticJobDetailEntity> queryList = storeIndexQueryManager.executeQuery("discovery_searchquery_index", "connectionName", connectionName, SemanticJobDetailEntity.class);
                        if (queryList == null || queryList.size() == 0) break;
                    }
                }
            }
            // The connection's entities are deleted only after the loop confirms that the abort
            // and the semantic cleanup have finished.
            entityOperation.deleteConnectionEntities(Arrays.asList(connectionName));
        } catch (StoreConnectionException | InterruptedException e) {
            throw new DiscoveryManagementException(e.getMessage());
        }

    }

    /**
     * Reads the pk-fk entity by its fixed id and copies what it holds onto each primary-key table
     * entity. The first pass appends related table names to the table's reference tables. The
     * second pass adds discovered relationships whose names the table does not already have. Each
     * table is persisted as soon as it is changed.
     */
    private void updatePkTablesWithRelatedTables(String indexName) {

        // Holds a single entity at a time. It is cleared after each persist, so every
        // persistAndUpdateAlias call writes only the current table.
        Map<String, Entity> idEntityMap = new HashMap<>();
        try {
            PkFkEntity pkFkEntity = (PkFkEntity) storeIndexQueryManager.executeQueryById(indexName, "8881bfaf-3bb6-4f50-be67-fc3ea55e663e", Entity.class);
            if (pkFkEntity != null) {
                Map<String, List<String>> pkFkRelatedTables = pkFkEntity.getPkFkRelatedTables();
                if (pkFkRelatedTables != null) {
                    for (String key : pkFkRelatedTables.keySet()) {
                        Entity pkTableEntity = storeIndexQueryManager.executeQueryById(indexName, key, Entity.class);
                        // Keys whose table entity is not found are skipped. The cast assumes any
                        // entity found by that id carries TableProperty.
                        if (pkTableEntity != null) {
                            TableProperty tableProperty = (TableProperty) pkTableEntity.getProperties();
                            tableProperty.getPrimaryKeyMetadata().getReferenceTables().addAll(pkFkRelatedTables.get(key));
                            idEntityMap.put(key, pkTableEntity);
                            storePersistenceManager.persistAndUpdateAlias(indexName, idEntityMap);
                            idEntityMap.clear();

                        }
                    }
                }

                //add relationship

                Map<String, List<DiscoveredRelationship>> pkRelationshipInfoMap = pkFkEntity.getPkRelationshipInfoMap();
                for (String pkEntityId : pkRelationshipInfoMap.keySet()) {
                    Entity pkTableEntity = storeIndexQueryManager.executeQueryById(indexName, pkEntityId, Entity.class);
                    if (pkTableEntity != null) {
                        TableProperty tableProperty = (TableProperty) pkTableEntity.getProperties();
                        List<DiscoveredRelationship> tableRelationshipList = tableProperty.getRelationshipObjectList();

                        for (DiscoveredRelationship discoveredRelationship : pkRelationshipInfoMap.get(pkEntityId)) {
                            // A relationship counts as existing only if a stored one has a
                            // non-null name equal to its name. For example, a new relationship
                            // with a given name is skipped when the table already lists one with
                            // that same name, while stored relationships with null names never
                            // match anything.
                            boolean exists = tableRelationshipList.stream()
                                                .anyMatch(v -> v.getName()!=null ? v.getName().equals(discoveredRelationship.getName()) : false);
                            if(!exists) {
                                tableRelationshipList.add(discoveredRelationship);
                            }
                        }
                        idEntityMap.put(pkEntityId, pkTableEntity);
                        storePersistenceManager.persistAndUpdateAlias(indexName, idEntityMap);
                        idEntityMap.clear();
                    }
                }
            }
        } catch (StoreConnectionException e) {
            e.printStackTrace();
        }
    }
    /**
     * set the version on the connection entity
     *
     * @return the new version number
     */
    private long setConnectionEntityVersion(String indexName, String connectionName)
            throws DiscoveryManagementException {

        // Stays 0 when the connection entity does not exist yet, and when its index is missing.
        long versionNumber = 0;

        try {
            Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);

            if (connectionEntity != null) {
                versionNumber = connectionEntity.getVersion();
                // Worked example: a stored version of 5 becomes 6, and a stored version of
                // Long.MAX_VALUE wraps to 0.
                versionNumber = (versionNumber >= VERSION_MAX) ? 0 : (versionNumber + 1);

                connectionEntity.setVersion(versionNumber);

                ConnectionProperty connectionProperty = (ConnectionProperty) connectionEntity.getProperties();

                // The main discovery status is set to in-progress in the same persist as the new
                // version, so both reach the store together.
                connectionProperty.setMainDiscoveryStatus(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus());

                storePersistenceManager.persist(indexName, connectionName, connectionEntity);
            }

        } catch (StoreConnectionException e) {

            // A missing index is handled like a missing entity and gives version 0. Any other
            // store error is logged and rethrown.
            if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                logger.error(String.format("Error while bumping the version number for connection %s", connectionName));
                throw new DiscoveryManagementException(e.getMessage());
            }
        }

        return versionNumber;
    }


    /**
     * Get the index name corresponding to connectionName
     *
     * @param connectionName Name of the connection
     * @return Index name
     */
    private synchronized String createIndexName(String connectionName) throws DiscoveryManagementException {

        String indexName;

        ConnectionIndexEntity connectionIndexEntity = entityOperation.getConnectionIndexEntity();

        // If no map entity is stored yet, a new one is created with an empty map, and the name is
        // always allocated below.
        if (connectionIndexEntity == null) {
            connectionIndexEntity = new ConnectionIndexEntity();
            connectionIndexEntity.setConnectionNameIndexMap(new HashMap<String, String>());
        } else if (connectionIndexEntity.getConnectionNameIndexMap().containsKey(connectionName)) {
            // A known connection gets its existing index back, and nothing is written to the
            // store.
            return connectionIndexEntity.getConnectionNameIndexMap().get(connectionName);
        }

        // A new index name is a random UUID string. The whole map, including this new entry, is
        // then saved into discovery_searchquery_index under the map entity's id.
        indexName = UUID.randomUUID().toString();

        connectionIndexEntity.getConnectionNameIndexMap().put(connectionName, indexName);
        try {
            storePersistenceManager.persist("discovery_searchquery_index",
                    connectionIndexEntity.getId(), connectionIndexEntity);
        } catch (StoreConnectionException e) {
            throw new DiscoveryManagementException(e.getMessage(), e);
        }
        return indexName;
    }

    /**
     * Retrieve connection entity from store
     */
    private Entity getConnectionEntityFromStore(String index, String entityId) throws StoreConnectionException {

        Entity connectionEntity = null;

        // Queries the index by the id field and returns the first match, or null when the result
        // is null or empty.
        List<Entity> connectionInfoEntity = storeIndexQueryManager.executeQuery(index, "id", entityId, Entity.class);

        if (connectionInfoEntity != null && connectionInfoEntity.size() > 0) {
            connectionEntity = connectionInfoEntity.get(0);
        }

        return connectionEntity;
    }

    public void deleteConnectionEntities(List<String> connectionList) throws DiscoveryManagementException {
        entityOperation.deleteConnectionEntities(connectionList);
    }

    /**
     * Returns at once. Each call creates a single-thread executor, and shutdown() lets the
     * submitted task finish before that thread ends.
     */
    @Override
    public void removeDiscoveredConnectionEntities(String connectionName) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new RemoveDiscoveredConnectionEntitiesRunnable(connectionName));
        executorService.shutdown();
    }
    /**
     * Acts on the current overall status. A complete or incomplete discovery has its entities
     * deleted, and an in-progress one is cancelled, which also deletes them once the abort
     * finishes. Any other status, including "none", leaves everything in place. Failures are only
     * logged, because nothing waits on this task.
     */
    private class RemoveDiscoveredConnectionEntitiesRunnable implements Runnable {
        String connectionName;
        RemoveDiscoveredConnectionEntitiesRunnable(String connectionName) {
            this.connectionName = connectionName;
        }
        @Override
        public void run() {
            try {
                String currentDiscoveryStatus = getDiscoveryStatus(connectionName);
                if (currentDiscoveryStatus.equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus())
                        || currentDiscoveryStatus.equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus())) {
                    deleteConnectionEntities(Arrays.asList(connectionName));
                } else if (currentDiscoveryStatus.equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus())) {
                    cancelDiscovery(connectionName);
                }
            } catch (DiscoveryManagementException e) {
                logger.error("Removal of Connection Entities Failed");
            }
        }
    }

    /**
     * Resolves the connection's index and applies the JSON update to one entity, then stamps that
     * entity's lastUpdatedDateTime. It returns true on success. An unknown connection or a store
     * error is thrown as DiscoveryManagementException instead of returning false.
     */
    public boolean updateEntity(String connection, String entityID, String valueAsJson) throws DiscoveryManagementException {
        try {

            String index = entityOperation.getConnectionIndex(connection);

            if (index == null) {
                logger.error(String.format("Index not found. Check if the connection with name %s exists", connection));
                throw new DiscoveryManagementException(String.format("Check if the connection with name %s exists", connection));
            }

            storePersistenceManager.updateEntity(index, entityID, valueAsJson);

            setLastUpdatedDateTime(index, entityID, new Date());
            return true;
        } catch (StoreConnectionException e) {
            logger.error("Error updating entity...", e);
            throw new DiscoveryManagementException(e.getMessage(), e);
        }
    }

    /**
     * Returns the connection entity's overall current status. "none" is returned when the index is
     * unknown, when no entity matches, or when a store or management error occurs, since those
     * errors are swallowed.
     */
    public String getDiscoveryStatus(String connectionName) {

        String discovery_status = "none";

        try {
            String index = entityOperation.getConnectionIndex(connectionName);

            if (index != null) {
                List<Entity> connectionInfoEntity = storeIndexQueryManager.executeQuery(index, "id", connectionName, Entity.class);

                if (connectionInfoEntity != null && connectionInfoEntity.size() > 0) {
                    discovery_status = ((ConnectionProperty) connectionInfoEntity.get(0).getProperties()).getOverallDiscoveryStatus().getCurrentStatus();
                }
            }
        } catch (StoreConnectionException e) {
        } catch (DiscoveryManagementException e) {
        }

        return discovery_status;
    }

    /**
     * Writes the date into the properties.lastUpdatedDateTime field of the given entity; store
     * errors go to the caller.
     */
    private void setLastUpdatedDateTime(String indexName, String entityId, Date lastUpdatedDateTime) throws StoreConnectionException {

        storePersistenceManager
                .updateEntity(indexName, entityId,
                        "properties.lastUpdatedDateTime", lastUpdatedDateTime);
    }

    @Audit(
            module = "Metadata Insights Discovery",
            level = AuditLogger.Level.INFO,
            event = "Started",
            exceptionConvertsToError = true,
            objectId = "#connectionName",
            objectType = "Discovery",
            message = "#message"
    )
    private void registerInfoAuditLogDiscoveryStarted(String connectionName, String message) {

    }

    @Audit(
            module = "Metadata Insights Discovery",
            level = AuditLogger.Level.INFO,
            event = "Finished",
            exceptionConvertsToError = true,
            objectId = "#connectionName",
            objectType = "Metadata Discovery",
            message = "#message"
    )
    private void registerInfoAuditLogMetadataDiscoveryFinished(String connectionName, String message) {

    }

    @Audit(
            module = "Metadata Insights Discovery",
            level = AuditLogger.Level.ERROR,
            event = "Failed",
            exceptionConvertsToError = true,
            objectId = "#connectionName",
            objectType = "Metadata Discovery",
            message = "#message"
    )
    private void registerErrorAuditLogMetadataDiscoveryFailed(String connectionName, String message) {

    }

    /**
     * Called only from handleServerShutdownDiscoveryFailures, for discoveries found unfinished by
     * initialize.
     */
    @Audit(
            module = "Metadata Insights Discovery",
            level = AuditLogger.Level.ERROR,
            event = "Finished",
            exceptionConvertsToError = true,
            objectId = "#connectionName",
            objectType = "Discovery",
            message = "#message"
    )
    private void registerErrorAuditLogDiscoveryAbortedDueToServerRestart(String connectionName, String message) {

    }

    /**
     * Returns null when the provider has no run for the connection and table. Otherwise it copies
     * the run id and configuration id, and gives the run status as its enum name, or "" when the
     * status is null.
     */
    public ProfileResultMetadata getProfileStatus(String connectionName, String tableName) {
        ProfileResultMetadata profileResultMetadata = null;
        ProfileRunMetadata profileRunMetadata = profileRunMetadataProvider.getProfileRunMetadata(connectionName, tableName);
        if (profileRunMetadata == null) {
            return null;
        } else {
            profileResultMetadata = new ProfileResultMetadata();
            profileResultMetadata.setProfileRunStatus(profileRunMetadata.getProfileRunStatus() == null ? "" : profileRunMetadata.getProfileRunStatus().name());
            profileResultMetadata.setProfileRunId(profileRunMetadata.getProfileRunId());
            profileResultMetadata.setProfileConfigurationId(profileRunMetadata.getProfileConfigurationId());
        }
        return profileResultMetadata;
    }

    /**
     * Finds all connection entities whose discovery was left unfinished
     * and marks their status as DiscoveryInComplete
     */
    public void initialize() {
        // The map is null when it cannot be read, and then nothing is done. Each connection is
        // handled on its own, because the handler catches its own errors, so one failure does not
        // stop the rest.
        Map<String, String> connectionIndexMap = getConnectionIndexMap();
        if (connectionIndexMap != null) {
            for (String connectionName : connectionIndexMap.keySet()) {
                handleServerShutdownDiscoveryFailures(connectionName, connectionIndexMap.get(connectionName));
            }
        }

    }

    public void setDataBaseSystemSchemaProviderFactory(DataBaseSystemSchemaProviderFactory dataBaseSystemSchemaProviderFactory) {
        this.dataBaseSystemSchemaProviderFactory = dataBaseSystemSchemaProviderFactory;
    }

    /**
     * Marks an unfinished discovery of the given connection as incomplete and resets its progress
     *
     * @param connectionName Name of the connection
     * @param indexName      Index of the connection
     */
    private void handleServerShutdownDiscoveryFailures(String connectionName, String indexName) {

        // A null or empty connection name or index name is skipped, since neither can address an
        // entity.
        if (connectionName == null || connectionName.isEmpty() || indexName == null || indexName.isEmpty()) {
            return;
        }

        //Update the connection entity if its discovery was left unfinished
        try {
            List<Entity> connectionInfoEntity = storeIndexQueryManager.executeQuery(indexName,
                    "id", connectionName, Entity.class);
            if (connectionInfoEntity != null && connectionInfoEntity.size() > 0) {
                Entity connectionEntity = connectionInfoEntity.get(0);
                String currentOverallStatus = ((ConnectionProperty) connectionEntity.getProperties()).getOverallDiscoveryStatus().getCurrentStatus();
                // Only a discovery left in some other state, such as in progress or an abort
                // state, is repaired. A null status, complete or incomplete is left untouched.
                if (currentOverallStatus == null || currentOverallStatus.equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus())
                        || currentOverallStatus.equals(Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus())) {
                    return;
                }

                // The order is: audit the interruption, stamp the update time, then set the
                // overall status to incomplete with its reason.
                registerErrorAuditLogDiscoveryAbortedDueToServerRestart(connectionName,
                        "Discovery interrupted due to server shutdown. Please re-run discovery as the current discovered information is in-complete");
                //update last updated time
                storePersistenceManager.updateEntity(indexName, connectionName,
                        "properties.lastUpdatedDateTime", new Date());

                //update overall discovery status to InComplete and error reason
                storePersistenceManager.updateEntity(indexName, connectionName,
                        "properties.overallDiscoveryStatus.currentStatus",
                        Constant.DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus());

                storePersistenceManager.updateEntity(indexName, connectionName,
                        "properties.overallDiscoveryStatus.errorReason",
                        "Discovery incomplete due to server shutdown. For details view the audit log files.");

                // Both sub-statuses are read from the entity as loaded before the updates above,
                // which changed only the stored overall status.
                String discoveryStatus = ((ConnectionProperty) connectionEntity.getProperties())
                        .getDiscoveryProcessStatus().getCurrentStatus();
                String semanticStatus = ((ConnectionProperty) connectionEntity.getProperties())
                        .getSemanticAnalysisProcessStatus().getCurrentStatus();

                // The discovery process status is changed to error only if it was still in
                // progress. Other values, including null, are left as they are.
                if (discoveryStatus != null && discoveryStatus
                        .equals(Constant.DISCOVERY_PROCESS_STATUS.DiscoveryInProgress.getStatus())) {

                    //update discovery status to Error
                    storePersistenceManager.updateEntity(indexName,
                            connectionName, "properties.discoveryProcessStatus.currentStatus",
                            Constant.DISCOVERY_PROCESS_STATUS.DiscoveryError.getStatus());
                    storePersistenceManager.updateEntity(indexName,
                            connectionName,
                            "properties.discoveryProcessStatus.errorReason",
                            "Discovery incomplete due to server shutdown. For details view the audit log files.");
                }

                // The semantic status becomes error unless it is null, complete or error-complete.
                // For example, a semantic run still in progress at shutdown is marked as an error.
                if (semanticStatus != null
                        && !semanticStatus.equals(Constant.SEMANTIC_PROCESS_STATUS.SemanticComplete.getStatus())
                        && !semanticStatus.equals(Constant.SEMANTIC_PROCESS_STATUS.SemanticErrorComplete.getStatus())) {
                    storePersistenceManager.updateEntity(indexName,
                            connectionName,
                            "properties.semanticAnalysisProcessStatus.currentStatus",
                            Constant.SEMANTIC_PROCESS_STATUS.SemanticError.getStatus());
                    storePersistenceManager.updateEntity(indexName,
                            connectionName,
                            "properties.semanticAnalysisProcessStatus.errorReason",
                            "Semantic incomplete due to server shutdown. For details view the audit log files.");
                }

                //Delete semantic job entries in system index(searchquery_index)
                List<SemanticJobDetailEntity> queryList = storeIndexQueryManager.
                        executeQuery("discovery_searchquery_index",
                                "connectionName", connectionName, SemanticJobDetailEntity.class);
                // Leftover semantic job entries for the connection are deleted one id at a time
                // from the system index.
                if (queryList != null && queryList.size() > 0) {
                    for (SemanticJobDetailEntity entity : queryList) {
                        storePersistenceManager.delete("discovery_searchquery_index",
                                Arrays.asList(entity.getId()));
                    }
                }

                // Reset asset counts
                EntityAdditionalInfo entityAdditionalInfo = connectionEntity.getEntityAdditionalInfo();
                Map<String, String> connectionDiscoveryProgressInfo = entityAdditionalInfo.getDiscoveryProgressInfo();
                connectionDiscoveryProgressInfo.put(
                        Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(),
                        "0");
                connectionDiscoveryProgressInfo.put(
                        Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(),
                        "0");
                connectionDiscoveryProgressInfo.put(
                        Constant.DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(),
                        "0");
                connectionDiscoveryProgressInfo.put(
                        Constant.DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(),
                        "0");

                storePersistenceManager.updateEntity(indexName, connectionName,
                        "entityAdditionalInfo",
                        entityAdditionalInfo);

            }
        } catch (Exception e) {
            // Any exception, including a cast or null error from unexpected entity contents, is
            // logged and ends repair of only this connection.
            logger.error(String.format("Error marking the interrupted discovery of connection %s incomplete...", connectionName), e);
        }

    }

    /**
     * read connectionNameIndexMap
     */
    private Map<String, String> getConnectionIndexMap() {
        List<ConnectionIndexEntity> queryList;
        Map<String, String> connectionIndexMap = null;
        try {
            // The shared name-to-index map entity is read from discovery_searchquery_index by its
            // fixed _id. null is returned when it is absent or when the store query fails.
            queryList = storeIndexQueryManager.
                    executeQuery("discovery_searchquery_index",
                            "_id", "65bfde80-3606-4e81-befc-fcef0c6ce8fd", ConnectionIndexEntity.class);
            if (queryList != null && queryList.size() > 0) {
                ConnectionIndexEntity connectionIndexEntity = queryList.get(0);
                if (connectionIndexEntity != null) {
                    connectionIndexMap = connectionIndexEntity.getConnectionNameIndexMap();
                }
            }
        } catch (StoreConnectionException e) {
        }
        return connectionIndexMap;
    }
}
