package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.profiling.api.ProfilingTaskProvider;
import com.pb.spectrum.profiling.api.ProfilingTaskType;
import com.pb.spectrum.profiling.api.Table;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and cancels the semantic analysis runs of discovered tables on the profiling engine; the
 * results come back to SemanticAnalysisEventListener.
 */
public class SemanticAnalysisManager {

    private static final Logger logger = LoggerFactory.getLogger(SemanticAnalysisManager.class);

    private ProfilingTaskProvider profilingTaskProvider;
    private SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore;
    private StorePersistenceManager storePersistenceManager;

    public void setProfilingTaskProvider(ProfilingTaskProvider profilingTaskProvider) {
        this.profilingTaskProvider = profilingTaskProvider;
    }

    public void setSemanticAnalysisTaskSemaphore(SemanticAnalysisTaskSemaphore semanticAnalysisTaskSemaphore) {
        this.semanticAnalysisTaskSemaphore = semanticAnalysisTaskSemaphore;
    }

    public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
        this.storePersistenceManager = storePersistenceManager;
    }

    /**
     * Waits for a free run, creates the semantic analysis task of the tables, records its run id
     * in the semaphore's job map and its job record SemanticJobId_runId in
     * discovery_searchquery_index, then starts the run.
     *
     * @param dataSourceInfo connection the tables are read over
     * @param indexName      index of the connection's entities
     * @param tables         tables with the columns to analyse
     * @param tableEntityId  id of the table entity that receives the results
     */
    public void triggerSemanticAnalysis(DataSourceInfo dataSourceInfo, String indexName, List<Table> tables,
            String tableEntityId) throws DiscoveryManagementException, StoreConnectionException {
        try {
            // Blocks until one of the semaphore's permits is free. This method takes the permit
            // and does not release it, so it stays taken after the run starts.
            semanticAnalysisTaskSemaphore.acquire();
        } catch (InterruptedException e) {
            // An interrupt is turned into a DiscoveryManagementException. No permit was taken in
            // that case.
            throw new DiscoveryManagementException(e.getMessage(), e);
        }
        long runId = profilingTaskProvider.createTask(dataSourceInfo, tables, ProfilingTaskType.SemanticAnalysis);
        // Recorded before the job record and before the start, so abortSemanticAnalysis can find
        // and cancel the run as soon as it exists.
        semanticAnalysisTaskSemaphore.getSemanticJobIdMap().put(runId, dataSourceInfo.getConnectionName());

        SemanticJobDetailEntity semanticJobDetailEntity = new SemanticJobDetailEntity();
        // The id is derived from the run id: run 42 is stored as SemanticJobId_42, so each run has
        // exactly one job record.
        semanticJobDetailEntity.setId("SemanticJobId_" + runId);
        semanticJobDetailEntity.setConnectionName(dataSourceInfo.getConnectionName());
        semanticJobDetailEntity.setTableEntityId(tableEntityId);
        storePersistenceManager.persist("discovery_searchquery_index", semanticJobDetailEntity.getId(),
                semanticJobDetailEntity);

        logger.info("Semantic analysis run {} started for {} in index {}", runId, tableEntityId, indexName);
        // Started last, so the run is already in the job map and the store when it begins to
        // report.
        profilingTaskProvider.runTask(runId);
    }

    /**
     * Cancels the runs started for the connection that have not reported back yet.
     */
    public void abortSemanticAnalysis(String connectionName) {
        // Only runs still in the map are cancelled. Iterating a ConcurrentHashMap does not throw
        // if runs are added or removed meanwhile, but those runs may or may not be seen.
        semanticAnalysisTaskSemaphore.getSemanticJobIdMap().forEach((runId, name) -> {
            // The name is matched with equals, so it must match exactly, including case.
            if (name.equals(connectionName)) {
                profilingTaskProvider.cancelTask(runId);
            }
        });
    }
}
