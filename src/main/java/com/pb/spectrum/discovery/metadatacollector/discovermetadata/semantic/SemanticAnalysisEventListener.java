/*
 * Listens for profiling task events and merges each accepted semantic analysis run's per-column
 * results into stored column entities, then updates the owning connection's progress and status.
 * The shared task semaphore object is released once per profiling event and holds a map from run
 * id to connection name; a run is processed only while its id is in that map, and the entry is
 * removed on first acceptance. Each run also has a job record in discovery_searchquery_index under
 * SemanticJobId_<runId>, which supplies the table entity and connection name and is deleted once
 * the run is handled. All setters must run before initialize, since handleEvent uses the
 * collaborators without null checks.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.discovery.common.configuration.ColumnProperty;
import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.configuration.SemanticValue;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.SearchManager;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;
import com.pb.spectrum.profiling.api.ProfilingTaskEvent;
import com.pb.spectrum.profiling.api.ProfilingTaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SemanticAnalysisEventListener.
 *
 */
public class SemanticAnalysisEventListener implements ProductEventListener {

    private static final Logger logger = LoggerFactory.getLogger(SemanticAnalysisEventListener.class);
    
    /** The product event manager. */
    private ProductEventManager productEventManager;
    
    /** The search manager. */
    private SearchManager searchManager;
    
    /** The store index query manager. */
    private StoreIndexQueryManagerImpl storeIndexQueryManager;
    
    /** The store persistence manager. */
    private StorePersistenceManager storePersistenceManager;
    
    /** The entity operation. */
    private EntityOperation entityOperation;
    
    /** The semantic analysis task semaphore. */
    private SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore;
    
    /**
     * Sets the entity operation.
     *
     * @param entityOperation entity operation
     */
    public void setEntityOperation(EntityOperation entityOperation) {
        this.entityOperation = entityOperation;
    }

    /**
     * Sets the product event manager.
     *
     * @param productEventManager the new product event manager
     */
    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    /**
     * Sets the search manager.
     *
     * @param searchManager the new search manager
     */
    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    /**
     * Sets the store index query manager.
     *
     * @param storeIndexQueryManager the new store index query manager
     */
    public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
        this.storeIndexQueryManager = storeIndexQueryManager;
    }

    /**
     * Sets the store persistence manager.
     *
     * @param storePersistenceManager the new store persistence manager
     */
    public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
        this.storePersistenceManager = storePersistenceManager;
    }

    /**
     * Sets the semantic analysis task semaphore.
     *
     * @param semanticAnalysisTaskSemaphore the new semantic analysis task semaphore
     */
    public void setSemanticAnalysisTaskSemaphore(SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore) {
        this.semanticAnalysisTaskSemaphore = semanticAnalysisTaskSemaphore;
    }

    /**
     * Initialize.
     */
    public void initialize() {
        // Registers only for ProfilingTaskEvent; events of other classes are never delivered
        // through this registration.
        productEventManager.registerListener(ProfilingTaskEvent.class, this);
    }

    /**
     * Handle event.
     *
     * @param event the event
     */
    public void handleEvent(Serializable event) {
        // Other event types return before the semaphore is touched, so they release no permit.
        if (!(event instanceof ProfilingTaskEvent)) {
            return;
        }
        // A permit is released for every profiling event, before acceptsEvent checks the run id,
        // so events for runs this listener will not process also release one.
        semanticAnalysisTaskSemaphore.release();
        ProfilingTaskEvent profilingTaskEvent = (ProfilingTaskEvent) event;
        // Empty defaults keep the abort and error paths usable when an exception is thrown before
        // the index or connection name are found.
        String index = "";
        String connectionName = "";
        try {
            // The job map holds the connection name of the run, which stands when its job record
            // cannot be read.
            connectionName = semanticAnalysisTaskSemaphore.getSemanticJobIdMap().get(profilingTaskEvent.getDataAnalysisRunId());
            // acceptsEvent removes the run id from the map, so a second event for the same run
            // returns here and is not processed twice.
            if (!acceptsEvent(profilingTaskEvent.getDataAnalysisRunId())) {
                return;
            }

            SemanticJobDetailEntity semanticJobDetailEntity = fetchSemanticJobPersistedDetails(profilingTaskEvent.getDataAnalysisRunId());
            if (semanticJobDetailEntity != null) {
                connectionName = semanticJobDetailEntity.getConnectionName();
            }
                     
            index = entityOperation.getConnectionEntityIndexName(connectionName);
            // Throws DiscoveryAbortException when the connection's discovery was aborted, so no
            // results are merged for an aborted run.
            entityOperation.checkIfDiscoveryAborted(index, connectionName);
            updateMetadataWithSemanticAnalysisResult(profilingTaskEvent, connectionName);
        } catch (DiscoveryAbortException e) {
            // On abort the run's job record is deleted and the abort is marked complete with the
            // status carried by the exception; if the delete fails, markAbortComplete is not
            // reached.
            try {   
                storePersistenceManager.delete("discovery_searchquery_index",
                        Arrays.asList("SemanticJobId_" + Long.toString(profilingTaskEvent.getDataAnalysisRunId())));
                
                entityOperation.markAbortComplete(index, connectionName, e.getStatus());
                return;
            } catch (StoreConnectionException e1) {
                logger.error(String.format("Error completing the abort of connection %s...", connectionName), e1);
                return;
            }
        } catch (StoreConnectionException e) {
            // Store failures are logged and the event is dropped; the run id was already removed
            // from the map, so a later event for the same run is rejected.
            logger.error(String.format("Error handling the semantic analysis result of connection %s...", connectionName), e);
            return;
        }
    }

    /**
     * Destroy.
     */
    public void destroy() {
        // Undoes the registration made in initialize.
        productEventManager.unregisterListener(ProfilingTaskEvent.class, this);
    }

    /**
     * Update metadata with semantic analysis result.
     *
     * @param profilingTaskEvent profiling Task Event
     * @param connectionName connection the run was started for
     * @throws DiscoveryAbortException discovery Abort Exception
     */
    private synchronized void updateMetadataWithSemanticAnalysisResult(ProfilingTaskEvent profilingTaskEvent, String connectionName) throws DiscoveryAbortException {
        // Synchronized on the listener, so events arriving on different threads merge results one
        // at a time and one event's read, merge and persist of a column entity cannot interleave
        // with another's. connectionName is reassigned from the job record so the finally block
        // reports progress and status to the connection that record names.
        boolean semanticFailed = false;
        Map<String, Object> semanticStatusInfo = new HashMap<>();
        // exceptionCaught and semanticFailed both lead the finally block to record SemanticError
        // with errorMessage as the reason; SemanticInProgress is written only when both stay
        // false.
        boolean exceptionCaught = false;
        String errorMessage = "";

        try {
            // The status check ignores case, so SUCCESS or Success also take the merge path; any
            // other status is treated as a failed run.
            if (profilingTaskEvent.getStatus().toLowerCase().equals("success")) {
                // Nesting is table id, then task type name, then column name, then semantic value
                // to probability; only the SemanticAnalysis entry of each table is read.
                Map<String, Map<String, Map<String, Map<String, Float>>>> semanticAnalysisResults = profilingTaskEvent.getDataAnalysis();
                if (semanticAnalysisResults != null && semanticAnalysisResults.size() > 0) {
                    for (String tableId : semanticAnalysisResults.keySet()) {
                        // The job record is looked up again for each table key by the same run id,
                        // so every table key resolves to the same table entity; the table key only
                        // selects which results are read.
                        SemanticJobDetailEntity semanticJobDetailEntity = fetchSemanticJobPersistedDetails(profilingTaskEvent.getDataAnalysisRunId());
                        if (semanticJobDetailEntity == null) {
                            // TODO: log exception for audit if required
                            continue;
                        }

                        connectionName = semanticJobDetailEntity.getConnectionName();

                        String tableEntityId = semanticJobDetailEntity.getTableEntityId();
                        if (tableEntityId == null) {
                            continue;
                        }

                        // Column ids are the child ids of the table entity; an unknown table gives
                        // an empty list and the table is skipped.
                        List<String> savedColumnIds = getColumnIds(tableEntityId);
                        if (savedColumnIds.size() > 0) {
                            Map<String, Map<String, Map<String, Float>>> semanticInfo = semanticAnalysisResults.get(tableId);
  
                            Map<String, Map<String, Float>> columnResultsMap = semanticInfo.get(ProfilingTaskType.SemanticAnalysis.name());
                            
                            for (String columnName : columnResultsMap.keySet()) {
                                // Columns whose result map is null are skipped.
                                if (columnResultsMap.get(columnName) == null || columnResultsMap.get(columnName).equals("")) {
                                    continue;
                                }
                                // Saved column ids have the form tableEntityId_columnName: for
                                // table entity t1 and column zip the lookup is for t1_zip, and a
                                // column that is not among the table's children gives an empty
                                // string and is skipped.
                                String savedColumnId = findSavedColumnId(savedColumnIds, tableEntityId + "_" + columnName);
                                if (savedColumnId.equals("")) {
                                    continue;
                                }
                                Entity columnEntity = getEntityById(savedColumnId);
                                if (columnEntity != null) {
                                    // The target index comes from the column's own data source
                                    // connection name, not from connectionName; with no mapped
                                    // index the column is left as it is and not persisted.
                                    String index = getConnectionIndex(columnEntity.getProperties().getDataSourceConnectionName());
                                    if (index != null) {
                                        ColumnProperty columnProperty = (ColumnProperty) columnEntity.getProperties();
                                        List<SemanticValue> savedSemanticResults = columnProperty.getSemanticType();
                                        // A column with no stored semantic types starts from an
                                        // empty list, so new values are inserted into it.
                                        if (savedSemanticResults == null) {
                                            savedSemanticResults = new ArrayList<SemanticValue>();
                                        }
                                        Map<String, Float> semanticActualResults = columnResultsMap.get(columnName);
                                        if (semanticActualResults != null) {
                                            for (String semanticActualResultKey : semanticActualResults.keySet()) {
                                                boolean addNewSemanticValue = true;
                                                for (SemanticValue savedSemanticResult : savedSemanticResults) {
                                                    // A semantic value already stored has its
                                                    // probability overwritten in place and keeps its
                                                    // list position, even if the new probability would
                                                    // rank it differently.
                                                    if (savedSemanticResult.getValue().equals(semanticActualResultKey)) {
                                                        savedSemanticResult.setProbability(semanticActualResults.get(semanticActualResultKey));
                                                        addNewSemanticValue = false;
                                                        break;
                                                    }
                                                }
                                                if (addNewSemanticValue) {
                                                    SemanticValue semanticValue = new SemanticValue();
                                                    semanticValue.setValue(semanticActualResultKey);
                                                    Float probability = semanticActualResults.get(semanticActualResultKey);
                                                    semanticValue.setProbability(probability);
                                                    // Keep the list ordered by descending probability
                                                    int indexToInsertAt = (int) savedSemanticResults.stream().filter(v -> (v.getProbability() > probability)).count();
                                                    savedSemanticResults.add(indexToInsertAt, semanticValue);
                                                }
                                            }
                                        }

                                        columnProperty.setSemanticType(savedSemanticResults);
                                        columnEntity.setProperties(columnProperty);
                                        // The whole column entity, carrying the merged list, is
                                        // written to the connection's index under its saved column
                                        // id.
                                        storePersistenceManager.persist(index, savedColumnId, columnEntity);
                                    }
                                }

                            }
                        }
                    }
                }
            } else {
                // Any non-success status counts as a failed run: the job record supplies the
                // connection name when it can be read, registerAuditErrorLog is called with the
                // event description, and that description becomes the reason.
                semanticFailed = true;

                SemanticJobDetailEntity semanticJobDetailEntity = fetchSemanticJobPersistedDetails(profilingTaskEvent.getDataAnalysisRunId());
                if (semanticJobDetailEntity != null) {
                    connectionName = semanticJobDetailEntity.getConnectionName();
                }
                
                registerAuditErrorLog(connectionName, "Semantic analysis failure reason: " + profilingTaskEvent.getDescription());
                errorMessage = profilingTaskEvent.getDescription();
            }
        } catch (LicenseException e) {
            e.printStackTrace();
            
        } catch (Exception e) {
            // Any other error, such as a table with no SemanticAnalysis entry or an entity whose
            // properties are not the expected type, ends the merge; its message becomes the
            // SemanticError reason written below.
            exceptionCaught = true;
            errorMessage = e.getMessage();
        } finally {

            // The finally block runs for success, failure and errors alike, so each handled run
            // sends a value of 1 for both the discovered-asset and semantic-complete progress
            // fields.
            Map<String, Object> discoveryProgressInfo = new HashMap<>();
            discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), 1);
            discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), 1);

            try {
                entityOperation.updateConnectionEntity(null, connectionName, Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo, discoveryProgressInfo);
                List<String> semanticJobEntityIdList = new ArrayList<>();
                semanticJobEntityIdList.add("SemanticJobId_" + Long.toString(profilingTaskEvent.getDataAnalysisRunId()));
                // Removes the run's job record only after the merge, so the per-table lookups
                // above can still read it.
                storePersistenceManager.delete("discovery_searchquery_index", semanticJobEntityIdList);
                if (!semanticFailed && !exceptionCaught) {
                    semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString(),
                            Constant.SEMANTIC_PROCESS_STATUS.SemanticInProgress.getStatus());
                    semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(), "");
                } else {
                    semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString(),
                            Constant.SEMANTIC_PROCESS_STATUS.SemanticError.getStatus());
                    semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString(), errorMessage);
                }

                // The status update comes after the progress update and the job record delete; if
                // either throws, the status is not written and the error is only logged.
                entityOperation.updateConnectionEntity(null, connectionName, Constant.CONNECTION_UPDATE_FIELDS.SemanticStatus, semanticStatusInfo);
            } catch (StoreConnectionException | DiscoveryManagementException e) {
                logger.error(String.format("Error updating the semantic analysis progress of connection %s...", connectionName), e);
            }
            
            // Outside the try, so the progress count is reset even when the store updates above
            // fail.
            entityOperation.resetDiscoveryProgressCount(null, connectionName);
        }
    }

    /**
     * Register audit error log.
     *
     * @param connectionName string for connection name
     * @param message string for message
     */
    @Audit(module = "Metadata Insights Discovery", level = AuditLogger.Level.ERROR, event = "Failed", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Semantic Analysis", message = "#message")
    private void registerAuditErrorLog(String connectionName, String message) {
    }
    
    
    /**
     * Gets the column ids.
     *
     * @param tableEntityId table entity id
     * @return the column ids
     * @throws StoreConnectionException store connection exception
     * @throws LicenseException license exception
     */
    private List<String> getColumnIds(String tableEntityId) throws StoreConnectionException, LicenseException{
        // Starts empty so an unknown table entity yields an empty list rather than null.
        List<String> columns = new ArrayList<>();

        Entity tableEntity = getEntityById(tableEntityId);
        if (tableEntity != null) {
            // The cast assumes the entity's properties are table properties; any other kind throws
            // ClassCastException, which the caller's generic handler catches.
            TableProperty tableProperty = (TableProperty) tableEntity.getProperties();

            columns = tableProperty.getChildIds();

        }

        return columns;
    }
    
    /**
     * Find saved column id.
     *
     * @param savedColumnIds list of saved column ids
     * @param columnId column id
     * @return the string
     */
    private String findSavedColumnId(List<String> savedColumnIds, String columnId) {
        // Exact, case-sensitive match; the first equal id is returned, and an empty string, not
        // null, signals no match.
        Optional<String> savedColumnId = savedColumnIds.stream().filter(value -> value.equals(columnId)).findFirst();

        if (savedColumnId.isPresent()) {
            return savedColumnId.get();
        }

        return "";
    }

    
    /**
     * Gets the connection index.
     *
     * @param connectionName connection name
     * @return the connection index
     * @throws DiscoveryManagementException discovery management exception
     */
    private String getConnectionIndex(String connectionName) throws DiscoveryManagementException {
        List<ConnectionIndexEntity> queryList = null;
        try {
            // Reads one document with a fixed _id from discovery_searchquery_index; it holds the
            // map from connection name to index name used for every connection.
            queryList = storeIndexQueryManager.executeQuery(
                    "discovery_searchquery_index",
                    "_id",
                    "65bfde80-3606-4e81-befc-fcef0c6ce8fd",
                    ConnectionIndexEntity.class);
        } catch (StoreConnectionException e) {
            // A missing index is not an error: queryList stays null and the method returns null,
            // while any other store failure is rethrown as DiscoveryManagementException.
            if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                throw new DiscoveryManagementException(e.getMessage(), e);
            }
        }

        ConnectionIndexEntity connectionIndexEntity = null;
        if (queryList != null && queryList.size() > 0) {
            connectionIndexEntity = queryList.get(0);
        }
        
        // With no index or an empty result there is no index for the connection.
        if (connectionIndexEntity == null) {
            return null;
        }
        // Returns null for a connection name absent from the map, which the caller treats as
        // having no index.
        return connectionIndexEntity.getConnectionNameIndexMap().get(connectionName);
    }
    
    
    /**
     * Gets the entity by id.
     *
     * @param entityId the entity id
     * @return the entity by id
     * @throws StoreConnectionException the store connection exception
     * @throws LicenseException the license exception
     */
    private Entity getEntityById(final String entityId) throws StoreConnectionException, LicenseException{
        // Builds an aggregate filter joined with AND that holds a single id-equals condition, with
        // the entity id substituted into its values array.
        String filterListJson = String.format("{\n" +
                "      \"className\": \"aggregateFilter\",\n" +
                "      \"filterCriteriaList\": [\n" +
                "        {\n" +
                "          \"className\": \"simpleFilter\",\n" +
                "          \"primaryOperand\": {\n" +
                "            \"name\": \"id\"\n" +
                "          },\n" +
                "          \"secondaryOperand\": {\n" +
                "            \"values\": [\n" +
                "              \"%s\"\n" +
                "            ]\n" +
                "          },\n" +
                "          \"operator\": \"EQ\"\n" +
                "        }\n" +
                "      ],\n" +
                "      \"joinOperator\": \"AND\"\n" +
                "    }", entityId);
        SearchResult searchResult = searchManager.executeQuery("", 0,1,filterListJson, null);

        List<Entity> entities = searchResult.getEntity();
        // Only the first matching entity is used; an empty result gives null, which callers check
        // before using the entity.
        return entities.size() > 0 ? entities.get(0) : null;
    }
    
    /**
     * Fetch semantic job persisted details.
     *
     * @param semanticAnalysisRunId semantic analysis run id
     * @return the semantic job detail entity
     */
    private SemanticJobDetailEntity fetchSemanticJobPersistedDetails(long semanticAnalysisRunId) {
        SemanticJobDetailEntity semanticJobDetailEntity = null;
        try {
            // Record ids are SemanticJobId_ followed by the run id, so run 42 is read from
            // SemanticJobId_42.
            semanticJobDetailEntity = (SemanticJobDetailEntity)storeIndexQueryManager.executeQueryById("discovery_searchquery_index", 
                    "SemanticJobId_" + Long.toString(semanticAnalysisRunId), SemanticJobDetailEntity.class);
        } catch (StoreConnectionException e) {
            // A missing index returns null silently; other store errors are printed and also
            // return null, so callers cannot tell a missing record from a failed read.
            if (e.getErrorCode() != StoreConnectionException.ERROR_CODE.IndexNotFoundException.getErrorCode()) {
                e.printStackTrace();
            }
        }
        return semanticJobDetailEntity;
    }
    
    /**
     * Accepts event.
     *
     * @param jobRunId job run id
     * @return true, if successful
     */
    private boolean acceptsEvent(long jobRunId) {
        // The first call for a run id returns true and removes the entry, so every later event for
        // that id returns false.
        if(semanticAnalysisTaskSemaphore.getSemanticJobIdMap().containsKey(jobRunId)) {
            semanticAnalysisTaskSemaphore.getSemanticJobIdMap().remove(jobRunId);
            return true;
        }
        
        return false;
    }

}
