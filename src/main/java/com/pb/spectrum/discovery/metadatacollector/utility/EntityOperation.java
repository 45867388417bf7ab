/*
 * Keeps a connection's discovery record in the search store up to date as metadata discovery and
 * semantic analysis move forward, and removes connection indexes. updateConnectionEntity is the
 * main entry point. It takes the index from a shared connection-to-index map entity when none is
 * given, then dispatches on the field being updated. Status updates cascade: a metadata status
 * change re-settles the semantic status, which re-derives the overall status, which fills in the
 * progress counters once discovery is finished. Every read of the record goes through
 * getConnectionEntityFromStore, which throws DiscoveryAbortException once an abort is in progress
 * or done, so updates stop at that point. Both store managers are injected through setters and
 * must be set before any other call.
 */
package com.pb.spectrum.discovery.metadatacollector.utility;

import static com.pb.spectrum.discovery.common.constants.DiscoveryEntities.getSearchableEntity;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger.Level;
import com.pb.spectrum.discovery.common.ESStringUtil;
import com.pb.spectrum.discovery.common.configuration.ConnectionIndexEntity;
import com.pb.spectrum.discovery.common.configuration.ConnectionProperty;
import com.pb.spectrum.discovery.common.configuration.ConnectionProperty.Status;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.EntityAdditionalInfo;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.common.constants.Constant.CONNECTION_UPDATE_FIELDS;
import com.pb.spectrum.discovery.common.constants.Constant.DISCOVERY_OVERALL_STATUS;
import com.pb.spectrum.discovery.common.constants.Constant.DISCOVERY_PROCESS_STATUS;
import com.pb.spectrum.discovery.common.constants.Constant.DISCOVERY_PROCESS_STATUS_FIELDS;
import com.pb.spectrum.discovery.common.constants.Constant.DISCOVERY_PROGRESS_INFO_FIELDS;
import com.pb.spectrum.discovery.common.constants.Constant.SEMANTIC_PROCESS_STATUS;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities.ENTITY_TYPE;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities.SEARCHABLE_ENTITY;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException.ERROR_CODE;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No state beyond the two injected managers; only updateConnectionEntity is synchronized, so the
 * other public methods can run alongside it on the same instance.
 */
public class EntityOperation {
	/**
	 * Write side of the store: whole-entity persist, single-field updateEntity, index delete and
	 * persistAndUpdateAlias.
	 */
	private StorePersistenceManager storePersistenceManager;
	/**
	 * Read side of the store: field-equality queries and per-type aggregate bucket counts.
	 */
	private StoreIndexQueryManagerImpl storeIndexQueryManager;

	/**
	 * Set the StorePersistenceManager.
	 *
	 * @param storePersistenceManager
	 *            the new StorePersistenceManager
	 */
	public void setStorePersistenceManager(StorePersistenceManager storePersistenceManager) {
		this.storePersistenceManager = storePersistenceManager;
	}

	/**
	 * Sets the store index query manager.
	 *
	 * @param storeIndexQueryManager
	 *            the new store index query manager
	 */
	public void setStoreIndexQueryManager(StoreIndexQueryManagerImpl storeIndexQueryManager) {
		this.storeIndexQueryManager = storeIndexQueryManager;
	}

	/**
	 * Delete connection entities.
	 *
	 * @param connectionList
	 *            the connection list
	 * @throws DiscoveryManagementException
	 *             the discovery management exception
	 */
	public void deleteConnectionEntities(List<String> connectionList) throws DiscoveryManagementException {
		try {
			// A null list throws NullPointerException. Each connection's index is looked up again
			// per iteration, because every call to getConnectionIndex re-reads the map entity.
			for (String connection : connectionList) {
				String indexName = getConnectionIndex(connection);
				// A connection with a map entry loses both its index and its entry. Without an
				// entry, the connection name itself is deleted as an index name.
				if (indexName != null) {
					// The index is deleted before its map entry is removed. A store failure ends
					// the loop, and later connections in the list are left untouched.
					storePersistenceManager.delete(indexName);
					deleteConnectionIndexEntity(connection);
				} else {
					storePersistenceManager.delete(connection);
				}
			}
		} catch (StoreConnectionException e) {
			// The store's message is kept and the original exception is attached as the cause.
			throw new DiscoveryManagementException(e.getMessage(), e);
		}
	}

	/**
	 * Gets the connection index from connection_index entity.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the connection index
	 * @throws DiscoveryManagementException
	 */
	public String getConnectionIndex(String connectionName) throws DiscoveryManagementException {
		// Returns null both when the map entity does not exist and when it has no entry for the
		// name. Failures come from getConnectionIndexEntity.
		String connectionIndex = null;
		ConnectionIndexEntity connectionIndexEntity = getConnectionIndexEntity();
		if (connectionIndexEntity != null) {
			Map<String, String> connectionIndexMap = connectionIndexEntity.getConnectionNameIndexMap();
			connectionIndex = connectionIndexMap.get(connectionName);
		}
		return connectionIndex;
	}

	/**
	 * Delete index from connection_index entity.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return true, if successful
	 * @throws DiscoveryManagementException
	 */
	private boolean deleteConnectionIndexEntity(String connectionName) throws DiscoveryManagementException {
		try {
			// The map entity is read again here. The only caller gets here after
			// getConnectionIndex found an entry, so the entity existed at that moment.
			ConnectionIndexEntity connectionIndexEntity = getConnectionIndexEntity();
			connectionIndexEntity.getConnectionNameIndexMap().remove(connectionName);
			// The whole map entity is written back under its own id to the shared index, replacing
			// the stored copy minus the removed entry.
			storePersistenceManager.persist("discovery_searchquery_index", connectionIndexEntity.getId(), connectionIndexEntity);
		} catch (StoreConnectionException e) {
			throw new DiscoveryManagementException("Error while deleting connection<->index pair entity.", e);
		}
		return true;
	}

	/**
	 * Update connection entity.
	 *
	 * @param connectionName
	 *            the connection name
	 * @param connectionUpdateField
	 *            the connection update field
	 * @param values
	 *            the values
	 * @throws DiscoveryManagementException
	 * @throws DiscoveryAbortException
	 */
	public synchronized void updateConnectionEntity(String indexName, String connectionName,
			CONNECTION_UPDATE_FIELDS connectionUpdateField, Map<String, Object> values)
					throws DiscoveryManagementException, DiscoveryAbortException {

		// A looked-up index can still be null when the connection has no map entry.
		// updateSemanticStatus then does nothing, while the other updates pass the null on to the
		// store.
		String index = indexName == null ? getConnectionEntityIndexName(connectionName) : indexName;
		// AssetCountProgressInfo refreshes the asset counts before applying the progress
		// increments. Unlisted fields fall to default and are ignored. The method is synchronized
		// so that the read-modify-write steps on the stored counters do not interleave within this
		// instance.
		switch (connectionUpdateField) {
		case DiscoveryOverallStatus:
			updateDiscoveryOverallStatus(values, index, connectionName);
			break;
		case MetadataDiscoveryStatus:
			updateMetadataDiscoveryStatus(values, index, connectionName);
			break;
		case SemanticStatus:
			updateSemanticStatus(values, index, connectionName);
			break;
		case AssetCount:
			updateConnectionAssetCountInfo(index, connectionName);
			break;
		case ProgressInfo:
			updateDiscoveryProgressCount(values, index, connectionName);
			break;
		case AssetCountProgressInfo:
			updateConnectionAssetCountInfo(index, connectionName);
			updateDiscoveryProgressCount(values, index, connectionName);
			break;
		case DiscoveryErrorCompleteProgressCount:
			discoveryErrorCompleteProgressCount(index, connectionName);
			break;
		default:
			break;
		}
	}

	/**
	 * Update discovery overall status.
	 *
	 * @param values
	 *            the values
	 * @param indexName
	 *            the index name
	 * @param connectionName
	 *            the connection name
	 * @throws DiscoveryManagementException
	 * @throws DiscoveryAbortException
	 */
	private void updateDiscoveryOverallStatus(Map<String, Object> values, String indexName, String connectionName)
			throws DiscoveryManagementException, DiscoveryAbortException {
		// values must not be null. A CreateDateTime entry marks the start of a new run, and its
		// value must be a Date or the cast fails.
		Date createdDateTime = (Date) values.get(DISCOVERY_PROCESS_STATUS_FIELDS.CreateDateTime.toString());
		// Starts as an empty string so the check in the finally block is safe when the read below
		// throws before a status is computed.
		String overallDiscoveryStatus = "";
		try {
			if (createdDateTime != null) {
				// Start of a run: creation time set, last-update time cleared, metadata status set
				// to in-progress, and every status and error reason blanked. Each field is written
				// separately, so a failure part way leaves a partial reset.
				storePersistenceManager.updateEntity(indexName, connectionName, "properties.createdDateTime",
						createdDateTime);
				storePersistenceManager.updateEntity(indexName, connectionName, "properties.lastUpdatedDateTime", null);
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.discoveryProcessStatus.currentStatus",
						DISCOVERY_PROCESS_STATUS.DiscoveryInProgress.getStatus());
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.discoveryProcessStatus.errorReason", "");
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.semanticAnalysisProcessStatus.currentStatus", "");
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.semanticAnalysisProcessStatus.errorReason", "");
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.overallDiscoveryStatus.errorReason", "");
			}

			// A read-only fetch, since both creation and reset are off. It can throw
			// DiscoveryAbortException, which leaves the status empty and skips the finally work.
			Entity connectionEntity = getConnectionEntity(indexName, connectionName, "", false, false);
			if (connectionEntity != null) {
				ConnectionProperty connectionProperty = (ConnectionProperty) connectionEntity.getProperties();
				// For example, metadata complete with semantic status "" gives DiscoveryComplete,
				// while metadata complete with semantic in progress stays DiscoveryInProgress.
				overallDiscoveryStatus = computeDiscoveryOverallStatus(connectionProperty);
				// Only the two finished states stamp lastUpdatedDateTime and write an audit
				// record. The incomplete state also records a generic overall error reason.
				if (overallDiscoveryStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus())) {
					storePersistenceManager.updateEntity(indexName, connectionName, "properties.lastUpdatedDateTime",
							new Date());
					registerInfoAuditLogDiscoveryFinished(connectionName, "Discovery finished at " + new Date());
				} else if (overallDiscoveryStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus())) {
					registerErrorAuditLogDiscoveryFinishedWithError(connectionName,"Discovery finished with error at " + new Date());
					storePersistenceManager.updateEntity(indexName, connectionName, "properties.lastUpdatedDateTime",
							new Date());
					storePersistenceManager.updateEntity(indexName, connectionName,
							"properties.overallDiscoveryStatus.errorReason", "Discovery finished with error/s.");
				}
				// The computed status is written on every path, including DiscoveryInProgress, so
				// a restarted run shows in-progress here.
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.overallDiscoveryStatus.currentStatus", overallDiscoveryStatus);
			}
		} catch (StoreConnectionException e) {
			throw new DiscoveryManagementException(e.getMessage(), e);
		} finally {
			// Runs even when a store error is being thrown after the status was computed, so a
			// finished run still gets full counters. A DiscoveryAbortException raised inside
			// completeProgressCount replaces any exception already in flight.
			if (overallDiscoveryStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus())
					|| overallDiscoveryStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus())) {
				completeProgressCount(indexName, connectionName);
			}
		}
	}
	
	/**
	 * Sets the progress counters of a finished discovery to complete: the discovered count to the
	 * total, and the metadata and semantic counts to half of it, one step each per asset.
	 */
	private void completeProgressCount(String indexName, String connectionName) throws DiscoveryAbortException {
		try {
			// Only store errors are swallowed here. An abort seen on this read still propagates.
			Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
			if (connectionEntity != null) {
				EntityAdditionalInfo entityAdditionalInfo = connectionEntity.getEntityAdditionalInfo();
				Map<String, String> connectionDiscoveryProgressInfo = entityAdditionalInfo.getDiscoveryProgressInfo();
				String totalAssetCountToDiscover = connectionDiscoveryProgressInfo.get(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString());
				// A missing or empty total counts as 0. A non-numeric value throws
				// NumberFormatException.
				int iTotalAssetCountToDiscover = totalAssetCountToDiscover != null && !totalAssetCountToDiscover.isEmpty() ? Integer.parseInt(totalAssetCountToDiscover) : 0;
				// Example: a total of 11 stores discovered 11, metadata 5 and semantic 5, since
				// integer division drops the remainder.
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), Integer.toString(iTotalAssetCountToDiscover));
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(), Integer.toString(iTotalAssetCountToDiscover / 2));
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), Integer.toString(iTotalAssetCountToDiscover / 2));
				// The whole additional-info object is written back, so the asset counts read with
				// it are stored unchanged.
				storePersistenceManager.updateEntity(indexName, connectionName, "entityAdditionalInfo", entityAdditionalInfo);
			}
		} catch (StoreConnectionException e) {
			//ignore
		}
	}

	/**
	 * Used when metadata discovery ended with errors. It shrinks the expected total to what
	 * metadata discovery actually reached, so the semantic completion check can succeed.
	 */
	private void discoveryErrorCompleteProgressCount(String indexName, String connectionName)
			throws DiscoveryManagementException, DiscoveryAbortException {
		try {
		Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
		if (connectionEntity != null) {
			EntityAdditionalInfo entityAdditionalInfo = connectionEntity.getEntityAdditionalInfo();
			Map<String, String> connectionDiscoveryProgressInfo = entityAdditionalInfo.getDiscoveryProgressInfo();
			String totalAssetCountToDiscover = connectionDiscoveryProgressInfo.get(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString()); 
			String metaDataAssetCountDiscovered = connectionDiscoveryProgressInfo.get(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString());
			int iTotalAssetCountToDiscover = totalAssetCountToDiscover != null && !totalAssetCountToDiscover.isEmpty() ? Integer.parseInt(totalAssetCountToDiscover) : 0;
			// Missing or empty counts read as 0, as in completeProgressCount.
			int iMetaDataAssetCountDiscovered = metaDataAssetCountDiscovered  != null && !metaDataAssetCountDiscovered.isEmpty() ? Integer.parseInt(metaDataAssetCountDiscovered) : 0;
			
			// Example: total 10 and metadata 3 give 10/2 - 3 = 2.
			int gapCount = (iTotalAssetCountToDiscover/2) - iMetaDataAssetCountDiscovered;
			
			if(gapCount > 0) { //fix the count
				// Continuing the example, the total becomes 3 * 2 = 6. isSemanticAnalysisComplete
				// then expects a semantic count of 3 instead of 5. A gap of zero or less leaves
				// everything unchanged.
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(), Integer.toString(iMetaDataAssetCountDiscovered * 2));
				storePersistenceManager.updateEntity(indexName, connectionName, "entityAdditionalInfo", entityAdditionalInfo);
				// The lowered total may complete the semantic analysis, so its status and the
				// overall status are settled again.
				updateSemanticStatus(new HashMap<String, Object>(), indexName, connectionName);
			}
		}
		} catch (StoreConnectionException e) {
			//ignore
		}		
	}

	
	/**
	 * A pure function of the two stored sub-statuses, where a missing status object reads as "".
	 * Anything not matched below stays DiscoveryInProgress.
	 */
	private String computeDiscoveryOverallStatus(ConnectionProperty connectionProperty) {
		String overallDiscoveryStatus = DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus();

		String semanticProcessStatus = connectionProperty.getSemanticAnalysisProcessStatus() != null
				? connectionProperty.getSemanticAnalysisProcessStatus().getCurrentStatus() : "";
		String discoveryProcessStatus = connectionProperty.getDiscoveryProcessStatus() != null
				? connectionProperty.getDiscoveryProcessStatus().getCurrentStatus() : "";

		// With metadata complete, an empty or SemanticComplete semantic status gives
		// DiscoveryComplete. SemanticErrorComplete gives DiscoveryInComplete. Any other semantic
		// status, such as SemanticError, keeps it in progress.
		if (discoveryProcessStatus.equals(DISCOVERY_PROCESS_STATUS.DiscoveryComplete.getStatus())) {
			if (!semanticProcessStatus.isEmpty()
					&& !semanticProcessStatus.equals(SEMANTIC_PROCESS_STATUS.SemanticComplete.getStatus())) {
				if (semanticProcessStatus.equals(SEMANTIC_PROCESS_STATUS.SemanticErrorComplete.getStatus())) {
					overallDiscoveryStatus = DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus();
				}
			} else {
				overallDiscoveryStatus = DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus();
			}
		} else if (discoveryProcessStatus.equals(DISCOVERY_PROCESS_STATUS.DiscoveryError.getStatus())
				&& (semanticProcessStatus.isEmpty()
						|| semanticProcessStatus.equals(SEMANTIC_PROCESS_STATUS.SemanticComplete.getStatus())
						|| semanticProcessStatus.equals(SEMANTIC_PROCESS_STATUS.SemanticErrorComplete.getStatus()))) {
			overallDiscoveryStatus = DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus();
		}
		return overallDiscoveryStatus;
	}

	/**
	 * Update metadata discovery status.
	 *
	 * @param values
	 *            the values
	 * @param indexName
	 *            the index name
	 * @param connectionName
	 *            the connection name
	 * @throws DiscoveryManagementException
	 * @throws DiscoveryAbortException
	 */
	private void updateMetadataDiscoveryStatus(Map<String, Object> values, String indexName, String connectionName)
			throws DiscoveryManagementException, DiscoveryAbortException {
		// Both entries are optional but, when present, must be Strings.
		String discoveryStatus = (String) values.get(DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryProcessStatus.toString());
		String reason = (String) values.get(DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString());
		try {
			// A missing or empty status or reason is not written, so the stored values are kept.
			if (discoveryStatus != null && !discoveryStatus.isEmpty()) {
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.discoveryProcessStatus.currentStatus", discoveryStatus);
			}
			if (reason != null && !reason.isEmpty()) {
				// The reason is escaped with ESStringUtil before it is stored in the entity's
				// JSON.
				storePersistenceManager.updateEntity(indexName, connectionName,
						"properties.discoveryProcessStatus.errorReason",
						ESStringUtil.getJsonWithSpecialCharsEscaped(reason));
			}
			// The stored semantic status is settled again with an empty map, since semantic analysis
			// may have finished first; this also re-derives the overall state.
			updateSemanticStatus(new HashMap<String, Object>(), indexName, connectionName);
		} catch (StoreConnectionException e) {
			throw new DiscoveryManagementException(e.getMessage(), e);
		}
	}

	/**
	 * Update semantic status.
	 *
	 * @param values
	 *            the values
	 * @param indexName
	 *            the index name
	 * @param connectionName
	 *            the connection name
	 * @throws DiscoveryManagementException
	 * @throws DiscoveryAbortException
	 */
	private void updateSemanticStatus(Map<String, Object> values, String indexName, String connectionName)
			throws DiscoveryManagementException, DiscoveryAbortException {

		// Reason may be null and is then passed as a null message to the audit calls.
		String semanticProcessStatus = (String) values.get(DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString());
		String errorReason = (String) values.get(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.Reason.toString());
		try {
			// With no index, nothing is read or written, and the overall status is not re-derived
			// either.
			if (indexName != null) {
				Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
				// A connection missing from the store is skipped silently.
				if (connectionEntity != null) {
					ConnectionProperty connectionProperty = (ConnectionProperty) connectionEntity.getProperties();
					Status entitySemanticAnalysisProcessStatus = connectionProperty.getSemanticAnalysisProcessStatus();
					// With no status given, the stored one is settled again; an empty one means no
					// semantic analysis was started and is kept.
					if (semanticProcessStatus == null) {
						semanticProcessStatus = entitySemanticAnalysisProcessStatus.getCurrentStatus();
					}

					// Semantic analysis is treated as finished only when metadata discovery is no
					// longer in progress, a semantic status exists, and the semantic count has
					// reached half the total. Example: total 10 with semantic count 5 passes.
					if (!connectionProperty.getDiscoveryProcessStatus().getCurrentStatus()
							.equals(DISCOVERY_PROCESS_STATUS.DiscoveryInProgress.getStatus())
							&& !semanticProcessStatus.isEmpty() && isSemanticAnalysisComplete(connectionEntity)) {
						// An error stored earlier, or one arriving now, ends in
						// SemanticErrorComplete, so an error seen at any point still shows in the
						// final state.
						if (entitySemanticAnalysisProcessStatus.getCurrentStatus()
								.equals(SEMANTIC_PROCESS_STATUS.SemanticError.getStatus())
								|| semanticProcessStatus.equals(SEMANTIC_PROCESS_STATUS.SemanticError.getStatus())) {
							storePersistenceManager.updateEntity(indexName, connectionName,
									"properties.semanticAnalysisProcessStatus.currentStatus",
									SEMANTIC_PROCESS_STATUS.SemanticErrorComplete.getStatus());
							storePersistenceManager.updateEntity(indexName, connectionName,
									"properties.semanticAnalysisProcessStatus.errorReason",
									"Semantic analysis has failed on some entities. For details view the audit log files.");
							registerInfoAuditLogSemanticFinishedWithError(connectionName, errorReason);
						} else {
							storePersistenceManager.updateEntity(indexName, connectionName,
									"properties.semanticAnalysisProcessStatus.currentStatus",
									SEMANTIC_PROCESS_STATUS.SemanticComplete.getStatus());
							registerInfoAuditLogSemanticFinished(connectionName, "Semantic finished successfully");
						}
					} else if (!entitySemanticAnalysisProcessStatus.getCurrentStatus()
							.equals(SEMANTIC_PROCESS_STATUS.SemanticError.getStatus())) {

						// First time an error is seen: store it with a fixed reason and write a
						// failure audit record carrying the caller's reason.
						if (semanticProcessStatus.equals(SEMANTIC_PROCESS_STATUS.SemanticError.getStatus())) {
							storePersistenceManager.updateEntity(indexName, connectionName,
									"properties.semanticAnalysisProcessStatus.currentStatus",
									SEMANTIC_PROCESS_STATUS.SemanticError.getStatus());
							storePersistenceManager.updateEntity(indexName, connectionName,
									"properties.semanticAnalysisProcessStatus.errorReason",
									"Semantic analysis has failed on some entities. For details view the audit log files.");
							registerAuditErrorLog(connectionName, errorReason);
						}
						else {
							// Otherwise the incoming status, or the stored one when none came in,
							// is written as it is. That includes "".
							storePersistenceManager.updateEntity(indexName, connectionName,
									"properties.semanticAnalysisProcessStatus.currentStatus",
									semanticProcessStatus);
						}
					}
					// Always re-derives the overall status with an empty map, so no run reset
					// happens. That method does not call back here, so the cascade ends.
					updateDiscoveryOverallStatus(new HashMap<String, Object>(), indexName, connectionName);
				}
			}
		} catch (StoreConnectionException e) {
			throw new DiscoveryManagementException(e.getMessage(), e);
		}
	}

	/**
	 * Update discovery progress count.
	 *
	 * @param values
	 *            the values
	 * @param indexName
	 *            the index name
	 * @param connectionName
	 *            the connection name
	 * @throws DiscoveryAbortException
	 */
	private void updateDiscoveryProgressCount(Map<String, Object> values, String indexName, String connectionName)
			throws DiscoveryAbortException {
		// Increments must be Integers when present, and a missing key means 0. The total arrives
		// as a String.
		String totalDiscoverableAssetCount = (String) values
				.get(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString());
		int incrementDiscoveredAssetCountBy = values
				.containsKey(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString())
						? (Integer) values.get(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString()) : 0;
		int incrementMetadataDiscoveredAssetCountBy = values
				.containsKey(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString())
						? (Integer) values.get(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString())
						: 0;
		int incrementSemanticCompleteCountBy = values
				.containsKey(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString())
						? (Integer) values.get(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString()) : 0;

		try {
			Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
			if (connectionEntity != null) {
				EntityAdditionalInfo entityAdditionalInfo = connectionEntity.getEntityAdditionalInfo();
				Map<String, String> connectionDiscoveryProgressInfo = entityAdditionalInfo.getDiscoveryProgressInfo();

				// A new total starts a fresh count: all three counters are zeroed before this
				// call's increments are added. Example: total "20" with a metadata increment of 1
				// stores 20, 0, 1 and 0.
				if (totalDiscoverableAssetCount != null && !totalDiscoverableAssetCount.isEmpty()) {
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(), totalDiscoverableAssetCount);
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), "0");
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(), "0");
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(),"0");
				} 
				// Stored counters must be numeric strings; a missing key makes parseInt throw
				// NumberFormatException.
				int discoveredAssetCount = Integer.parseInt(
						connectionDiscoveryProgressInfo.get(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString()))
						+ incrementDiscoveredAssetCountBy;
				int assetMetadataDiscoveredCount = Integer.parseInt(connectionDiscoveryProgressInfo
						.get(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString()))
						+ incrementMetadataDiscoveredAssetCountBy;
				int assetSemanticCompleteCount = Integer.parseInt(connectionDiscoveryProgressInfo
						.get(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString()))
						+ incrementSemanticCompleteCountBy;
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(),Integer.toString(discoveredAssetCount));
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(),Integer.toString(assetMetadataDiscoveredCount));
				connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(),Integer.toString(assetSemanticCompleteCount));

				// Store errors are swallowed, so a lost increment is not reported. An abort
				// detected on the read still propagates.
				storePersistenceManager.updateEntity(indexName, connectionName, "entityAdditionalInfo",
						entityAdditionalInfo);
			}
		} catch (StoreConnectionException e) {
			//ignore
		}
	}

	/**
	 * Not synchronized, unlike updateConnectionEntity. The index is resolved the same way, from
	 * the map when null.
	 */
	public void resetDiscoveryProgressCount(String index, String connectionName)
			throws DiscoveryAbortException {
		String indexName = index == null ? getConnectionEntityIndexName(connectionName) : index;
		try {
			
			Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
			if (connectionEntity != null) {
				String overallDiscoveryStatus = computeDiscoveryOverallStatus((ConnectionProperty) connectionEntity.getProperties());	
				// Counters are zeroed only for a finished run, whether complete or incomplete. A
				// running discovery keeps its progress.
				if (overallDiscoveryStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryComplete.getStatus()) || overallDiscoveryStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryInComplete.getStatus())) {
					EntityAdditionalInfo entityAdditionalInfo = connectionEntity.getEntityAdditionalInfo();
					Map<String, String> connectionDiscoveryProgressInfo = entityAdditionalInfo.getDiscoveryProgressInfo();
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(),"0");
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(),"0");
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(), "0");
					connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), "0");
					// Only the progress map is zeroed; the asset counts travel back unchanged.
					// Store errors are ignored, but an abort still propagates.
					storePersistenceManager.updateEntity(indexName, connectionName, "entityAdditionalInfo", entityAdditionalInfo);
				}			
			}	
		} catch(StoreConnectionException e) {
			//do nothing;
		}
	}

	/**
	 * Gets the connection entity from store, throwing if its discovery has been
	 * aborted.
	 *
	 * @param index
	 *            the index
	 * @param entityId
	 *            the connection entity id
	 * @return the connection entity from store
	 * @throws StoreConnectionException
	 *             the store connection exception
	 * @throws DiscoveryAbortException
	 */
	private Entity getConnectionEntityFromStore(String index, String entityId)
			throws StoreConnectionException, DiscoveryAbortException {
		Entity connectionEntity = null;

		// Queries the index by the id field; when several documents match, the first one is used.
		List<Entity> connectionInfoEntity = storeIndexQueryManager.executeQuery(index, "id", entityId, Entity.class);
		if (connectionInfoEntity != null && connectionInfoEntity.size() > 0) {
			connectionEntity = connectionInfoEntity.get(0);

			// Assumes the properties are a ConnectionProperty with a non-null overall status
			// object.
			String currentOverallStatus = ((ConnectionProperty) connectionEntity.getProperties())
					.getOverallDiscoveryStatus().getCurrentStatus();
			
			// Abort in progress is reported as complete only when metadata discovery has already
			// ended (complete or error) and the shared index holds no semantic job detail for this
			// connection. Either way an exception is thrown.
			if (currentOverallStatus != null && currentOverallStatus
					.equals(DISCOVERY_OVERALL_STATUS.DiscoveryAbortInProgress.getStatus())) {
				String abortStatus = DISCOVERY_OVERALL_STATUS.DiscoveryAbortInProgress.getStatus();
					String discoveryProcessStatus = ((ConnectionProperty) connectionEntity.getProperties())
							.getDiscoveryProcessStatus().getCurrentStatus();
					if (discoveryProcessStatus.equals(DISCOVERY_PROCESS_STATUS.DiscoveryComplete.getStatus())
							|| discoveryProcessStatus.equals(DISCOVERY_PROCESS_STATUS.DiscoveryError.getStatus())) {
						
						// Semantic Status 
						List<SemanticJobDetailEntity> queryList = storeIndexQueryManager.executeQuery("discovery_searchquery_index",
								"connectionName", entityId, SemanticJobDetailEntity.class);
						if (queryList == null || queryList.size() == 0) {
							// When no semantic analysis has been scheduled, then the discovery abort will be treated as complete.
							abortStatus = DISCOVERY_OVERALL_STATUS.DiscoveryAbortComplete.getStatus();
						}
					}
					throw new DiscoveryAbortException(abortStatus,
							abortStatus);
				
			}
			// A completed abort always throws. An aborted connection can therefore never be
			// returned from here, and every update built on this read stops.
			if (currentOverallStatus != null
					&& currentOverallStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryAbortComplete.getStatus())) {
				throw new DiscoveryAbortException(DISCOVERY_OVERALL_STATUS.DiscoveryAbortComplete.getStatus(),
						DISCOVERY_OVERALL_STATUS.DiscoveryAbortComplete.getStatus());
			}
		}
		// Null when no document matched.
		return connectionEntity;
	}

	
	
	/**
	 * Gets the connection entity, and creates the entry, if doesn't exist.
	 *
	 * @param indexName
	 *            the index name
	 * @param connectionName
	 *            the connection name
	 * @param sourceType
	 *            the source type
	 * @param createConnectionEntityIfAbsent
	 *            the create connection entity if absent
	 * @return the connection entity
	 * @throws DiscoveryManagementException
	 * @throws DiscoveryAbortException
	 */
	public Entity getConnectionEntity(String indexName, String connectionName, String sourceType,
			boolean createConnectionEntityIfAbsent, boolean resetEntityAdditionalInfo)
					throws DiscoveryManagementException, DiscoveryAbortException {
		Entity connectionEntity = null;
		try {
			// A missing index is treated as no entity; other store errors are wrapped.
			connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
		} catch (StoreConnectionException e) {
			if (e.getErrorCode() != ERROR_CODE.IndexNotFoundException.getErrorCode()) {
				throw new DiscoveryManagementException(e.getMessage(), e);
			}
		}
		try {
			// Zeroed asset counts for Table, View and Column plus zeroed progress counters. These
			// are used only when creating the entity or resetting its additional info.
			Map<String, String> assetCountInfo = new HashMap<String, String>();
			assetCountInfo.put(SEARCHABLE_ENTITY.Table.toString(), "0");
			assetCountInfo.put(SEARCHABLE_ENTITY.View.toString(), "0");
			assetCountInfo.put(SEARCHABLE_ENTITY.Column.toString(), "0");

			Map<String, String> connectionDiscoveryProgressInfo = new HashMap<String, String>();
			connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(),"0");
			connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(),"0");
			connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(),"0");
			connectionDiscoveryProgressInfo.put(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(),"0");

			EntityAdditionalInfo entityAdditionalInfo = new EntityAdditionalInfo();
			entityAdditionalInfo.setAssetCountInfo(assetCountInfo);
			entityAdditionalInfo.setDiscoveryProgressInfo(connectionDiscoveryProgressInfo);

			// New entity: its id and name are the connection name, it is not searchable, and its
			// main status starts in progress. It is stored through persistAndUpdateAlias, keyed by
			// connection name.
			if (connectionEntity == null && createConnectionEntityIfAbsent) {
				connectionEntity = new Entity();
				connectionEntity.setId(connectionName);
				connectionEntity.setName(connectionName);
				connectionEntity.setType(ENTITY_TYPE.Connection);
				connectionEntity.setSearchable(false);

				ConnectionProperty connectionProperty = new ConnectionProperty();
				connectionProperty.setDataSourceConnectionType(sourceType);
				connectionProperty.setMainDiscoveryStatus(DISCOVERY_OVERALL_STATUS.DiscoveryInProgress.getStatus());
				connectionEntity.setProperties(connectionProperty);
				connectionEntity.setEntityAdditionalInfo(entityAdditionalInfo);

				Map<String, Entity> connectionIdEntityMap = new HashMap<String, Entity>();
				connectionIdEntityMap.put(connectionName, connectionEntity);
				storePersistenceManager.persistAndUpdateAlias(indexName, connectionIdEntityMap);
			} else if (resetEntityAdditionalInfo) {
				storePersistenceManager.updateEntity(indexName, connectionName, "entityAdditionalInfo",
						entityAdditionalInfo);
			}
		} catch (StoreConnectionException e) {
			// A missing index on write is ignored too. The returned entity may then be one built
			// here that was never stored.
			if (e.getErrorCode() != ERROR_CODE.IndexNotFoundException.getErrorCode()) {
				throw new DiscoveryManagementException(e.getMessage(), e);
			}
		}

		return connectionEntity;
	}

	/**
	 * Checks if is semantic analysis complete.
	 *
	 * @param connectionEntity
	 *            the connection entity
	 * @return true, if is semantic analysis complete
	 */
	private boolean isSemanticAnalysisComplete(Entity connectionEntity) {
		// True when there is no progress map. Otherwise both counters must be numeric strings.
		boolean isSemanticComplete = true;
		Map<String, String> connectionDiscoveryProgressInfo = connectionEntity.getEntityAdditionalInfo()
				.getDiscoveryProgressInfo();
		if (connectionDiscoveryProgressInfo != null) {
			int totalAssetToDiscover = Integer.parseInt(connectionDiscoveryProgressInfo
					.get(DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString()));
			int totalSemanticComplete = Integer.parseInt(connectionDiscoveryProgressInfo
					.get(DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString()));
			// Example: a total of 7 gives 7/2 = 3, so a semantic count of exactly 3 counts as
			// complete.
			isSemanticComplete = (totalAssetToDiscover / 2) == totalSemanticComplete;
		}

		return isSemanticComplete;
	}

	/**
	 * The bodies are empty, so each audit record is described entirely by its annotation. objectId
	 * and message are bound to the method's parameters by name.
	 */
	@Audit(module = "Metadata Insights Discovery", level = Level.INFO, event = "Finished", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Discovery", message = "#message")
	private void registerInfoAuditLogDiscoveryFinished(String connectionName, String message) {
	}

	@Audit(module = "Metadata Insights Discovery", level = Level.ERROR, event = "Finished", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Discovery", message = "#message")
	private void registerErrorAuditLogDiscoveryFinishedWithError(String connectionName, String message) {
	}

	@Audit(module = "Metadata Insights Discovery", level = Level.INFO, event = "Finished", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Semantic Analysis", message = "#message")
	private void registerInfoAuditLogSemanticFinished(String connectionName, String message) {
	}

	/**
	 * Records at ERROR level despite the Info in its name.
	 */
	@Audit(module = "Metadata Insights Discovery", level = Level.ERROR, event = "Finished", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Semantic Analysis", message = "#message")
	private void registerInfoAuditLogSemanticFinishedWithError(String connectionName, String message) {
	}

	@Audit(module = "Metadata Insights Discovery", level = Level.ERROR, event = "Failed", exceptionConvertsToError = true, objectId = "#connectionName", objectType = "Semantic Analysis", message = "#message")
	private void registerAuditErrorLog(String connectionName, String message) {
	}

	/**
	 * Gets the connection entity index name.
	 *
	 * @param connectionName
	 *            the connection name
	 * @return the connection entity index name, or null if it cannot be read
	 */
	public String getConnectionEntityIndexName(String connectionName) {
		// Unlike getConnectionIndex, a query failure here is swallowed and shows up as null.
		String indexName = null;
		try {
			ConnectionIndexEntity connectionIndexEntity = getConnectionIndexEntity();
			if (connectionIndexEntity != null
					&& connectionIndexEntity.getConnectionNameIndexMap().containsKey(connectionName)) {
				indexName = connectionIndexEntity.getConnectionNameIndexMap().get(connectionName);
			}
		} catch (DiscoveryManagementException e) {
			// fall through and return null
		}
		return indexName;
	}

	/**
	 * Gets the connection index entity.
	 *
	 * @return the connection index entity
	 * @throws DiscoveryManagementException
	 */
	public ConnectionIndexEntity getConnectionIndexEntity() throws DiscoveryManagementException {
		// A single map entity sits in the shared index under a fixed document id. A missing index
		// gives null, and other store failures are rethrown as a DiscoveryManagementException that
		// carries no message or cause.
		List<ConnectionIndexEntity> queryList = null;
		try {
			queryList = storeIndexQueryManager.executeQuery("discovery_searchquery_index", "_id",
					"65bfde80-3606-4e81-befc-fcef0c6ce8fd", ConnectionIndexEntity.class);
		} catch (StoreConnectionException e) {
			if (e.getErrorCode() != ERROR_CODE.IndexNotFoundException.getErrorCode()) {
				throw new DiscoveryManagementException();
			}
		}
		ConnectionIndexEntity connectionIndexEntity = null;
		// When several documents match, only the first is used.
		if (queryList != null && queryList.size() > 0) {
			connectionIndexEntity = queryList.get(0);
		}
		return connectionIndexEntity;
	}

	/**
	 * Update the connection level asset count information.
	 *
	 * @param indexName
	 *            the index name
	 * @param connectionName
	 *            the connection name
	 * @throws DiscoveryAbortException
	 */
	private void updateConnectionAssetCountInfo(String indexName, String connectionName)
			throws DiscoveryAbortException {
		Map<String, Long> assetAggregateCountInfo = null;
		try {
			Entity connectionEntity = getConnectionEntityFromStore(indexName, connectionName);
			if (connectionEntity != null) {
				EntityAdditionalInfo entityAdditionalInfo = connectionEntity.getEntityAdditionalInfo();
				Map<String, String> assetCountInfo = entityAdditionalInfo.getAssetCountInfo();

				// Counts documents per searchable entity type across the whole connection index,
				// with no extra filter.
				assetAggregateCountInfo = storeIndexQueryManager.executeAggregateBucketCount(indexName, "", "",
						getSearchableEntity());
				// Each returned bucket overwrites its type's stored count as a string; types with
				// no bucket keep their old value. Example: {Table=4, Column=30} sets Table "4" and
				// Column "30" and leaves View as it was.
				assetAggregateCountInfo.forEach((key, value) -> {
					assetCountInfo.put(key, value.toString());
				});
				storePersistenceManager.updateEntity(indexName, connectionName, "entityAdditionalInfo",
						entityAdditionalInfo);
			}
		} catch (StoreConnectionException e) {
			//ignore
		}
	}

	/**
	 * Check if discovery aborted.
	 *
	 * @param index
	 *            the index
	 * @param connectionName
	 *            the connection name
	 * @throws StoreConnectionException
	 *             the store connection exception
	 * @throws DiscoveryAbortException
	 *             the discovery abort exception
	 */
	public void checkIfDiscoveryAborted(String index, String connectionName)
			throws StoreConnectionException, DiscoveryAbortException {
		// Called only for its side effect of throwing on an abort. Unlike the internal callers,
		// store errors reach the caller here.
		getConnectionEntityFromStore(index, connectionName);
	}

	public void markAbortComplete(String index, String connectionName, String abortStatus){
		try {
			// Acts only when the reported abort status is in progress; a null status throws
			// NullPointerException. Store errors are ignored.
			if(abortStatus.equals(DISCOVERY_OVERALL_STATUS.DiscoveryAbortInProgress.getStatus()))
			{
				storePersistenceManager.updateEntity(index, connectionName,
						"properties.overallDiscoveryStatus.currentStatus",
						DISCOVERY_OVERALL_STATUS.DiscoveryAbortComplete);
			}
		} catch (StoreConnectionException e) {
			// do nothing
		}
	}
}
