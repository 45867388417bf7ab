/*
 * Discovers the tables and views of one data source connection in batches of twenty, and writes
 * each one and its columns as entities to a store index stamped with one version number. Both
 * public entry points read the full schema and drop entities in system schemas. They publish the
 * progress totals on the connection entity, then pass each batch to fetchEntityMetadata. That
 * method builds the table and column entities, primary and foreign keys and relationship records,
 * persists them, updates the progress counts and starts semantic analysis for the string columns.
 * Re-discovery also keeps existing tags and then removes entities found by a version range query.
 * setDataBaseSystemSchemaProviderFactory must be called before either entry point, because the
 * constructor leaves that factory unset.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.EntityItemColumnMetadata;
import com.pb.spectrum.api.metadata.model.EntityItemMetadata;
import com.pb.spectrum.api.metadata.model.ForeignKeyMetadata;
import com.pb.spectrum.api.metadata.model.RecordKeyMetadata;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;
import com.pb.spectrum.discovery.common.configuration.ColumnProperty;
import com.pb.spectrum.discovery.common.configuration.DiscoveredRelationship;
import com.pb.spectrum.discovery.common.configuration.DiscoveryForeignKeyMetadata;
import com.pb.spectrum.discovery.common.configuration.DiscoveryRecordKeyMetadata;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.PkFkEntity;
import com.pb.spectrum.discovery.common.configuration.TableProperty;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.common.constants.DiscoveryEntities;
import com.pb.spectrum.discovery.metadatacollector.collector.MetadataCollector;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic.SemanticAnalysisManager;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryAbortException;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.edv.dvcore.dvprovider.engine.core.impl.RuntimeTypeManager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles discovery of metadata and profiling of data for all tables under mentioned data source
 *
 */

public class MetadataDiscoveryManager {
  
  
  private static final Logger logger = LoggerFactory.getLogger(MetadataDiscoveryManager.class);
  /**
   * Write side of the store index: column and table entities, the shared relationship entity, and
   * deletions all go through it.
   */
  private StorePersistenceManager<Entity> storePersistenceManager;
  /**
   * Read side of the store index, used to load existing entities by id for tag retention, the
   * shared relationship entity and the version range query.
   */
  private StoreIndexQueryManagerImpl<Entity> storeIndexQueryManager;
  private MetadataCollector metadataCollector;
  private RuntimeTypeManager runtimeTypeManager;
  private String indexName;
  private String connectionName;
  private String sourceType;
  /**
   * Stamped on every table, column and relationship entity this instance writes.
   * findRemoveDeletedEntities uses it as the upper bound of its range query.
   */
  private long entityNewVersion;
  /**
   * Number of non-system entities sent to the collector in one getEntityMetadata call. For
   * example, 45 entities go out as batches of 20, 20 and 5.
   */
  private static final int TABLE_FETCH_METADATA_BATCH_SIZE = 20;
  private EntityOperation entityOperation;
  private SemanticAnalysisManager semanticAnalysisManager;
  /**
   * Not set by the constructor. It is assigned only through its setter and is dereferenced at the
   * start of both discovery methods.
   */
  private DataBaseSystemSchemaProviderFactory dataBaseSystemSchemaProviderFactory;
  
  public MetadataDiscoveryManager(MetadataCollector metadataCollector, RuntimeTypeManager runtimeTypeManager, String indexName, String connectionName, String sourceType, long entityNewVersion, StorePersistenceManager storePersistenceManager, StoreIndexQueryManagerImpl storeIndexQueryManager, EntityOperation entityOperation, SemanticAnalysisManager semanticAnalysisManager) {
    this.metadataCollector = metadataCollector;
    this.indexName = indexName;
    this.connectionName = connectionName;
    this.sourceType = sourceType;
    this.entityNewVersion = entityNewVersion;
    this.storePersistenceManager = storePersistenceManager;
    this.storeIndexQueryManager = storeIndexQueryManager;
    this.runtimeTypeManager = runtimeTypeManager;
    this.entityOperation = entityOperation;
    this.semanticAnalysisManager = semanticAnalysisManager;

  }
  
  /*
   * Discover metadata for all the tables in underlying data source
   */
  public void discoverMetadata() throws DiscoveryManagementException, DiscoveryAbortException {
    try {
      boolean firstRun = true;
      int entityBatchCounter = 0;
      List<EntityInfo> entityInfoList = metadataCollector.getCompleteSchema();
      // The system schema list decides which entities are skipped, both in the count and in the
      // batching loop below.
      List<String> listSystemSchemas = dataBaseSystemSchemaProviderFactory.getProvider(metadataCollector.getSource()).getSystemSchemas();
      int totalAssetCount = getTotalAssetCount(entityInfoList, listSystemSchemas);
      Map<String, Object> discoveryProgressInfo = new HashMap<>();
      // Each asset counts twice toward the total, once for metadata and once for semantic
      // analysis, so 45 assets give 90. The total is stored as a string, while the counters below
      // start at integer zero.
      discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(), Integer.toString(totalAssetCount * 2));
      discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), 0);
      discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(), 0);
      discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), 0);
      // The progress info is published before any batch runs, so the connection shows the total
      // and zeroed counters while discovery proceeds.
      entityOperation.updateConnectionEntity(indexName, connectionName, Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo, discoveryProgressInfo);
      List<EntityInfo> entitiesBatch = new ArrayList<>();
      for(EntityInfo entityInfo : entityInfoList) {

        // This is the same filter as getTotalAssetCount, so the total matches what is batched. If
        // the system schema list or the entity's properties are null, nothing is skipped.
        if(listSystemSchemas != null && entityInfo.getEntityProperties() != null && listSystemSchemas.stream().anyMatch(x -> x.equals(entityInfo.getEntityProperties().get("SCHEMA")))){
          continue;
        }
        entitiesBatch.add(entityInfo);
        entityBatchCounter++;
        if(entityBatchCounter == TABLE_FETCH_METADATA_BATCH_SIZE) {
          // firstRun is threaded through the batches so that the semantic-started status and audit
          // call happen only in the first batch that has string columns.
          firstRun = fetchEntityMetadata(entitiesBatch, false, firstRun);
          entitiesBatch.clear();
          entityBatchCounter = 0;
        }
      }
      // Sends the final partial batch. When the count is an exact multiple of twenty, the list is
      // already empty here and nothing more is sent.
      if(entitiesBatch.size() > 0) {
        fetchEntityMetadata(entitiesBatch, false, firstRun);
      }
    } catch (StoreConnectionException e) {
      throw new DiscoveryManagementException(e.getMessage(), e);
    }
  }

  /**
   * Counts entities that are not in a system schema. It returns 0 for a null list, although the
   * discovery loops iterate the list without such a check.
   */
  private int getTotalAssetCount(List<EntityInfo> entityInfoList, List<String> listSystemSchemas){
    int totalAssetCount = 0;
    if(entityInfoList!=null){
      for(EntityInfo entityInfo : entityInfoList) {
        if(listSystemSchemas != null && entityInfo.getEntityProperties() != null && listSystemSchemas.stream().anyMatch(x -> x.equals(entityInfo.getEntityProperties().get("SCHEMA")))){
          continue;
        }
        totalAssetCount++;
      }
    }
    return totalAssetCount;
  }

  /*
   * Handles re-discovery of metadata for all the tables in underlying data source
   */
  public void reDiscoverMetadata() throws DiscoveryManagementException, DiscoveryAbortException {
    try {
      boolean firstRun = true;
      int entityBatchCounter = 0;
      List<EntityInfo> entityInfoList = metadataCollector.getCompleteSchema();
      List<String> listSystemSchemas = dataBaseSystemSchemaProviderFactory.getProvider(metadataCollector.getSource()).getSystemSchemas();
      int totalAssetCount = getTotalAssetCount(entityInfoList, listSystemSchemas);
      Map<String, Object> discoveryProgressInfo = new HashMap<>();
      discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoverableAssetCount.toString(), Integer.toString(totalAssetCount * 2));
      entityOperation.updateConnectionEntity(indexName, connectionName, Constant.CONNECTION_UPDATE_FIELDS.ProgressInfo, discoveryProgressInfo);
      List<EntityInfo> entitiesBatch = new ArrayList<>();
      for(EntityInfo entityInfo : entityInfoList) {
        if(listSystemSchemas != null && entityInfo.getEntityProperties() != null && listSystemSchemas.stream().anyMatch(x -> x.equals(entityInfo.getEntityProperties().get("SCHEMA")))){
          continue;
        }
        entitiesBatch.add(entityInfo);
        entityBatchCounter++;
        if(entityBatchCounter == TABLE_FETCH_METADATA_BATCH_SIZE) {
          firstRun = fetchEntityMetadata(entitiesBatch, true, firstRun);
          entitiesBatch.clear();
          entityBatchCounter = 0;
        }
      }
      if(entitiesBatch.size() > 0) {
        fetchEntityMetadata(entitiesBatch, true, firstRun);
      }
      
      // Runs only after every batch has been persisted with entityNewVersion. Its version range
      // query therefore sees this run's writes.
      findRemoveDeletedEntities();
    } catch (StoreConnectionException e) {
      throw new DiscoveryManagementException(e.getMessage(), e);
    }
  }
  
  /*
   * Fetches metadata of all the tables under input list
   */
  private boolean fetchEntityMetadata(List<EntityInfo> entities, boolean retainOldValues, boolean firstRun) throws DiscoveryManagementException, StoreConnectionException, DiscoveryAbortException {
    Set<String> toBeDiscoveredEntities = new HashSet<>();
    // Names requested in this batch. Only returned entities whose name is in this set add to the
    // progress counters.
    entities.forEach(entityInfo -> toBeDiscoveredEntities.add(entityInfo.getEntityName()));
    Map<EntityInfo, EntityItem> entityMetadataMap = metadataCollector.getEntityMetadata(entities);
    Set<EntityInfo> entityInfoSet = entityMetadataMap.keySet();
    // Checked after the collector call and before any store write. An abort signalled here stops
    // the batch before anything of it is persisted.
    entityOperation.checkIfDiscoveryAborted(indexName, connectionName);
    Map<String, Entity> idEntityBatchMap = new HashMap<>();
    // Keyed by bare entity name. If two entities in one batch share a name across schemas, the
    // later table id replaces the earlier one for semantic analysis.
    Map<String, String> entityNameIdMap = new HashMap<>();
    Map<EntityInfo, List<Field>> entityInfoListMap = new HashMap<>();
    int currentAssetDiscoveredCount = 0;
    int assetMetadataDiscoveredCount = 0;
    int assetSemanticCompleteCount = 0;
    for(EntityInfo entityInfo : entityInfoSet) {

      // SCHEMA AND TYPE FOR TABLE
      String schema;
      // TYPE defaults to Table when absent. getEntityType maps it to an enum value.
      String type;
      String tableEntityId;
      if(entityInfo.getEntityProperties()!=null){
        schema = (String) entityInfo.getEntityProperties().get("SCHEMA");
        if(schema == null) {
            schema = "";
        }
        type = (String) entityInfo.getEntityProperties().get("TYPE");
        if(type==null){
            type = DiscoveryEntities.ENTITY_TYPE.Table.toString();
        }
        // An empty or "*" schema is left out of the id. For example, connection "crm", schema
        // "dbo" and table "orders" give "crm_dbo_orders", but schema "*" gives "crm_orders".
        if (!schema.isEmpty() && !schema.equals("*")) {
              tableEntityId = connectionName + "_" + schema + "_" + entityInfo.getEntityName();
        } else {
              tableEntityId = connectionName + "_" + entityInfo.getEntityName();
        }
      }else{
        // Without entity properties the table is treated as schemaless, typed Table, with id
        // connectionName_name.
        schema = "";
        type = DiscoveryEntities.ENTITY_TYPE.Table.toString();
        tableEntityId = connectionName + "_" + entityInfo.getEntityName();
      }
      //SKIP SYSTEM TABLES
      if(toBeDiscoveredEntities.contains(entityInfo.getEntityName()) && (type.equals("SYSTEM TABLE") || type.equals("SYSTEM VIEW"))) {
        // Skipped system objects still advance progress by 2, metadata and semantic both counting
        // as done, so the totals can still reach the doubled total.
        currentAssetDiscoveredCount += 2;
        assetMetadataDiscoveredCount++;
        assetSemanticCompleteCount++;
        continue;
      }

      //SET VALUES FOR TABLE ENTITY
        Entity tableEntity = new Entity();
        tableEntity.setId(tableEntityId);
        tableEntity.setName(entityInfo.getEntityName());
        tableEntity.setNameInSource(entityMetadataMap.get(entityInfo).getNameInSource());
        tableEntity.setType(getEntityType(type));
        // Any TYPE that getEntityType does not recognise becomes None, and such entities are
        // marked not searchable.
        if (tableEntity.getType().toString().compareToIgnoreCase(DiscoveryEntities.ENTITY_TYPE.None.toString()) == 0) {
          tableEntity.setSearchable(false);
        }
        tableEntity.setVersion(entityNewVersion);
        TableProperty tableProperty = new TableProperty();

        //SET COLUMNS FOR TABLE ENTITY
        List<Field> columnsList = extractColumnProperties((EntityItemMetadata) entityMetadataMap.get(entityInfo), tableEntityId, tableEntity.getName(), tableEntity.getType().name(), tableProperty, retainOldValues);
        tableProperty.setSourceId(connectionName);
        tableProperty.setDataSourceConnectionName(connectionName);
        tableProperty.setSourceConnectionName(connectionName);
        tableProperty.setSourceType(DiscoveryEntities.ENTITY_TYPE.Connection.toString());
        tableProperty.setCreatedDateTime(new Date());
        tableProperty.setLastUpdatedDateTime(new Date());
        tableProperty.setSchema(schema);
        tableProperty.setDataSourceConnectionType(sourceType);
        // Keeps the raw schema properties from the collector and the translator table properties
        // alongside the normalised fields.
        tableProperty.setEntitySchemaPropertiesMap(entityInfo.getEntityProperties());
        tableProperty.setEntityTranslatorPropertiesMap(((EntityItemMetadata) entityMetadataMap.get(entityInfo)).getTableProperties());

        //SET FOREIGN KEY RELATION FOR TABLE ENTITY
        EntityItem entityItem = entityMetadataMap.get(entityInfo);
      if (entityItem != null) {
        List<DiscoveryForeignKeyMetadata> foreignKeys = new ArrayList<>();
        List<ForeignKeyMetadata> foreignKeyMetadataList = ((EntityItemMetadata) entityItem).getForeignKeys();
        boolean firstTime = true;
        String quoteIdentifier = "";
        for (ForeignKeyMetadata foreignKeyMetadata : foreignKeyMetadataList) {

          //get quote identifier
          if(firstTime){
            String referenceTableName = foreignKeyMetadata.getReferenceTableName();
            quoteIdentifier = referenceTableName.substring(0, 1);
            firstTime = false;
          }


          String referenceTableSchema = "";

          DiscoveryForeignKeyMetadata discoveryForeignKeyMetadata = new DiscoveryForeignKeyMetadata();
          int periodIndex = foreignKeyMetadata.getReferenceTableName().indexOf(".");
          String tableName = foreignKeyMetadata.getReferenceTableName();

          // A period after position 0 splits "schema.table". A name with no period, or a leading
          // period, is kept whole with an empty schema.
          if (periodIndex > 0)
          {
            referenceTableSchema = tableName.substring(0, periodIndex);

            tableName = tableName.substring(periodIndex + 1);
          }

          // When quoted, the first and last characters are stripped. For example, "sales"."orders"
          // splits at index 7 into "sales" and "orders" with quotes, and stripping gives the id
          // connectionName_sales_orders.
          if(quoteIdentifier.equals("\"") || quoteIdentifier.equals("`") || quoteIdentifier.equals("'")){
            tableName = tableName.substring(1, tableName.length() -1);
            if (periodIndex > 0) {
              referenceTableSchema = referenceTableSchema.substring(1, referenceTableSchema.length() - 1);
            }
          }

          // The reference table id follows the same connection_schema_table pattern as
          // tableEntityId, so it can match the id of the referenced table's own entity.
          String referenceTableId = referenceTableSchema.isEmpty() ? connectionName + "_" + tableName : connectionName + "_" + referenceTableSchema + "_" + tableName;
          discoveryForeignKeyMetadata.setReferenceTableId(referenceTableId);
          // The stored reference name keeps the original quoted and schema-qualified form. Only
          // the id uses the stripped parts.
          discoveryForeignKeyMetadata.setReferenceTableName(foreignKeyMetadata.getReferenceTableName());
          discoveryForeignKeyMetadata.setName(foreignKeyMetadata.getName());
          discoveryForeignKeyMetadata.setKeyType(foreignKeyMetadata.getKeyType());
          discoveryForeignKeyMetadata.setColumnNames(foreignKeyMetadata.getColumnNames());
          foreignKeys.add(discoveryForeignKeyMetadata);


          //Add to PkFkEntity object, primary key information.
          DiscoveredRelationship discoveredRelationship = new DiscoveredRelationship();
          discoveredRelationship.setName(foreignKeyMetadata.getName());
          discoveredRelationship.setFkdirection(DiscoveredRelationship.FKDIRECTION.OUT);
          discoveredRelationship.getFkTableIdNameMap().put(tableEntity.getId(), tableEntity.getNameInSource());
          for (String columnName : foreignKeyMetadata.getColumnNames()) {
            discoveredRelationship.getFkColumnIdNameMap().put(tableEntity.getId() + "_" + columnName, columnName);
          }
          discoveredRelationship.getPrimaryUniqueTableIdNameMap().put(referenceTableId, foreignKeyMetadata.getReferenceTableName());
          List<String> referenceColumns = foreignKeyMetadata.getReferenceColumns();
          if (referenceColumns != null) {
            for (String columnName : referenceColumns) {
              discoveredRelationship.getPrimaryUniqueColumnIdNameMap().put(referenceTableId + "_" + columnName, columnName);
            }
          }
          tableProperty.getRelationshipObjectList().add(discoveredRelationship);

          // Add to pkfk relation entity object.
          DiscoveredRelationship persistableDiscoveredRelationship = new DiscoveredRelationship();
          persistableDiscoveredRelationship.setName(foreignKeyMetadata.getName());
          persistableDiscoveredRelationship.setFkdirection(DiscoveredRelationship.FKDIRECTION.IN);
          persistableDiscoveredRelationship.getFkTableIdNameMap().put(tableEntity.getId(), tableEntity.getNameInSource());
          for (String columnName : foreignKeyMetadata.getColumnNames()) {
            persistableDiscoveredRelationship.getFkColumnIdNameMap().put(tableEntity.getId() + "_" + columnName, columnName);
          }
          persistableDiscoveredRelationship.getPrimaryUniqueTableIdNameMap().put(referenceTableId, foreignKeyMetadata.getReferenceTableName());
          List<String> persistableReferenceColumns = foreignKeyMetadata.getReferenceColumns();
          if (persistableReferenceColumns != null) {
            for (String columnName : persistableReferenceColumns) {
              persistableDiscoveredRelationship.getPrimaryUniqueColumnIdNameMap().put(referenceTableId + "_" + columnName, columnName);
            }
          }
          // This runs once per foreign key, so each key costs one read and one write of the shared
          // relationship entity.
          updatePkFkEntity(referenceTableId, tableEntityId, persistableDiscoveredRelationship);


        }
        // foreignKeys is set only when at least one exists. A table without foreign keys keeps
        // whatever default TableProperty has.
        if (foreignKeys.size() > 0) {
          tableProperty.setForeignKeys(foreignKeys);
        }

        //SET PRIMARY KEY FOR TABLE ENTITY
        RecordKeyMetadata recordKeyMetadata = ((EntityItemMetadata) entityItem).getPrimaryKey();
        DiscoveryRecordKeyMetadata discoveryRecordKeyMetadata = new DiscoveryRecordKeyMetadata();
        // The primary key metadata is attached only when the collector reports one.
        if (recordKeyMetadata != null) {
          discoveryRecordKeyMetadata.setName(recordKeyMetadata.getName());
          discoveryRecordKeyMetadata.setKeyType(recordKeyMetadata.getKeyType());
          discoveryRecordKeyMetadata.setColumnNames(recordKeyMetadata.getColumnNames());
          tableProperty.setPrimaryKeyMetadata(discoveryRecordKeyMetadata);
        }

      }

        tableEntity.setProperties(tableProperty);
        // Retain tags of existing table
        retainOldValues(retainOldValues, tableEntity, tableEntityId);

        // Table entities are collected and written together after the loop, while each table's
        // columns were already written by extractColumnProperties.
        idEntityBatchMap.put(tableEntityId, tableEntity);
        List<Field> semanticColumnList = filterOutNonStringColumns(columnsList);

      // A table with string columns counts 1 now and waits for semantic analysis. Without them it
      // counts 2 and is marked semantically complete at once.
      if(toBeDiscoveredEntities.contains(entityInfo.getEntityName())) {
        assetMetadataDiscoveredCount++;
        if(semanticColumnList.size() > 0) {
          currentAssetDiscoveredCount++; //Only the metadata step is counted here, semantic analysis is still pending for the string type columns
          entityInfoListMap.put(entityInfo, semanticColumnList);
        } else {
          currentAssetDiscoveredCount+=2; //This count will be incremented twice if there is no string type column for which the semantic analysis need to be performed
          assetSemanticCompleteCount++;
        }
      }
      entityNameIdMap.put(entityInfo.getEntityName(),tableEntityId);
    }
    // One write covers every table entity of the batch.
    storePersistenceManager.persistAndUpdateAlias(indexName,idEntityBatchMap);
    Map<String, Object> discoveryProgressInfo = new HashMap<>();
    discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.TotalDiscoveredAssetCount.toString(), currentAssetDiscoveredCount);
    discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.MetadataDiscoveredAssetsCount.toString(), assetMetadataDiscoveredCount);
    discoveryProgressInfo.put(Constant.DISCOVERY_PROGRESS_INFO_FIELDS.SemanticCompleteCount.toString(), assetSemanticCompleteCount);
    // Sends this batch's counters only, not running totals. How they combine with earlier values
    // is left to updateConnectionEntity.
    entityOperation.updateConnectionEntity(indexName, connectionName, Constant.CONNECTION_UPDATE_FIELDS.AssetCountProgressInfo, discoveryProgressInfo);
    for(EntityInfo entityInfo : entityInfoListMap.keySet()) {
      // The first semantic trigger of the whole run sets SemanticInProgress on the connection and
      // records the start through the audit method.
      if(firstRun) {
        Map<String, Object> semanticStatusInfo = new HashMap<>();
        semanticStatusInfo.put(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.SemanticProcessStatus.toString(),Constant.SEMANTIC_PROCESS_STATUS.SemanticInProgress.getStatus());
        entityOperation.updateConnectionEntity(indexName, connectionName, Constant.CONNECTION_UPDATE_FIELDS.SemanticStatus, semanticStatusInfo);
        registerInfoAuditLogSemanticStarted(connectionName, "Semantic analysis started at: " + new Date());
        firstRun = false;
      }
      // Each table is sent as its own one-table list together with its entity id.
      List<Table> profilingTableList = new ArrayList<>();
      Table profilingTable = new Table();
      profilingTable.setName(entityInfo.getEntityName());
      profilingTable.setColumns(entityInfoListMap.get(entityInfo));
      profilingTable.setTableProperties(entityInfo.getEntityProperties());
      profilingTableList.add(profilingTable);
      semanticAnalysisManager.triggerSemanticAnalysis(new DataSourceInfo(connectionName,sourceType), indexName, profilingTableList, entityNameIdMap.get(entityInfo.getEntityName()));
    }
    return firstRun;
  }

  /**
   * Read-modify-write of the single shared relationship entity under a fixed id. fkTableId is
   * added to pkTableId's list only once, but each relationship record is appended every time.
   * Store errors are logged and swallowed, so discovery continues.
   */
  private void updatePkFkEntity(String pkTableId, String fkTableId, DiscoveredRelationship pkRelationshipInfo) {
    try {
      // The same fixed id is used for the read here and the persist below. If nothing is stored
      // yet, a new entity is started.
      PkFkEntity pkFkEntity = (PkFkEntity) storeIndexQueryManager.executeQueryById(indexName, "8881bfaf-3bb6-4f50-be67-fc3ea55e663e", Entity.class);
      if (pkFkEntity == null) {
        pkFkEntity = new PkFkEntity();
      }

      //Add the pkfk related table information by adding the foreign key table with primary key table.
      Map<String, List<String>> pkFkRelatedTables = pkFkEntity.getPkFkRelatedTables();
      if (pkFkRelatedTables == null) {
        pkFkRelatedTables = new HashMap<>();
      }
      // The shared entity is restamped with the current version on every update.
      pkFkEntity.setVersion(entityNewVersion);
      List<String> fkTableIds = pkFkRelatedTables.get(pkTableId);
      if (fkTableIds != null) {
        if (!fkTableIds.contains(fkTableId)) {
          fkTableIds.add(fkTableId);
        }
      } else {
        fkTableIds = new ArrayList<>();
        fkTableIds.add(fkTableId);
        pkFkRelatedTables.put(pkTableId, fkTableIds);
      }


      //Update the primary key relationship info object.
      Map<String, List<DiscoveredRelationship>> pkTableRelationshipInfoObjectMap = pkFkEntity.getPkRelationshipInfoMap();
      // A list is created on the first relationship seen for a referenced table. Later
      // relationships are appended without any duplicate check.
      if (pkTableRelationshipInfoObjectMap.get(pkTableId) == null) {
        List<DiscoveredRelationship> discoveredRelationshipList = new ArrayList<>();
        discoveredRelationshipList.add(pkRelationshipInfo);
        pkTableRelationshipInfoObjectMap.put(pkTableId, discoveredRelationshipList);
      } else {
        pkTableRelationshipInfoObjectMap.get(pkTableId).add(pkRelationshipInfo);
      }

      //Save the updated pkfkentity object.
      storePersistenceManager.persist(indexName, "8881bfaf-3bb6-4f50-be67-fc3ea55e663e", pkFkEntity);

    } catch (StoreConnectionException e) {
      logger.error("Some error was encountered while saving primary-foreign related-table information.");
      e.printStackTrace();
    }
  }


  //Rebuilds the foreign keys of the table property from the stored primary-foreign relationship info.
  private void updateForeignKeyInTableProperty(TableProperty tableProperty) {
    try {
      PkFkEntity pkFkEntity = (PkFkEntity) storeIndexQueryManager.executeQueryById(indexName, "8881bfaf-3bb6-4f50-be67-fc3ea55e663e", Entity.class);
      List<DiscoveryForeignKeyMetadata> foreignKeys = new ArrayList<>();
      if (pkFkEntity != null) {
        //For every entry in the map, add the first one to the table_property
        Map<String, List<DiscoveredRelationship>> relationShipMap = pkFkEntity.getPkRelationshipInfoMap();
        if (relationShipMap != null) {
          for (Map.Entry<String, List<DiscoveredRelationship>> entry : relationShipMap.entrySet()) {
            DiscoveredRelationship discoveredRelationship = entry.getValue().get(0);
            discoveredRelationship.setFkdirection(DiscoveredRelationship.FKDIRECTION.OUT);
            DiscoveryForeignKeyMetadata fKToBeAdded = new DiscoveryForeignKeyMetadata();
            String fkName = discoveredRelationship.getName();
            fKToBeAdded.setName(fkName);
            fKToBeAdded.setReferenceTableId(entry.getKey());
            fKToBeAdded.setReferenceTableName(discoveredRelationship.getPrimaryUniqueTableIdNameMap().get(entry.getKey()));
            List<String> colNames = new ArrayList<>();
            // The column name is the substring from the last underscore, underscore included, so
            // "fk_orders_cust" gives "_cust". A name with no underscore makes substring(-1) throw,
            // and that error is caught and logged below.
            colNames.add(fkName.substring(fkName.lastIndexOf("_")));
            fKToBeAdded.setColumnNames(colNames);
            foreignKeys.add(fKToBeAdded);

            tableProperty.getRelationshipObjectList().add(discoveredRelationship);
          }
        }
        // The foreign key list is replaced only when the shared entity exists. An exception
        // partway leaves any relationships already added to tableProperty in place.
        tableProperty.setForeignKeys(foreignKeys);
      }
    } catch (Exception e) {
      logger.error("Some error was encountered while saving primary-foreign related-table information.");
      e.printStackTrace();
    }
  }
  
  /**
   * Builds one Column entity per column with id entityId_columnName. It flags primary-key columns
   * and maps the runtime type to a Spectrum type, then persists all columns in one write and
   * returns name and type pairs.
   */
  private List<Field> extractColumnProperties(EntityItemMetadata entityItemMetadata, String entityId, String sourceEntityName, String sourceEntityType, TableProperty tableProperty, boolean retainOldValues) throws DiscoveryManagementException {
    List<Field> columns = new ArrayList<>();
    try {
      List<String> primaryKeyColumns = null;
      RecordKeyMetadata primaryKey = entityItemMetadata.getPrimaryKey();
      if(primaryKey != null) {
        primaryKeyColumns = primaryKey.getColumnNames();
      }
      Map<String, Entity> columnIdEntityMap = new HashMap<>();
      List<String> childNameList = new ArrayList<>();
      List<String> childIdList = new ArrayList<>();
      for(EntityItemColumnMetadata columnMetadata : entityItemMetadata.getEntityColumns()) {
        Entity column = new Entity();
        String columnId = entityId + "_" + columnMetadata.getColumnName();
        column.setId(columnId);
        column.setName(columnMetadata.getColumnName());
        column.setNameInSource(columnMetadata.getNameInSource());
        column.setType(DiscoveryEntities.ENTITY_TYPE.Column);
        column.setVersion(entityNewVersion);
        ColumnProperty columnProperty = new ColumnProperty();
        // A column is flagged as primary key only by exact, case-sensitive name match against the
        // key's column list.
        if(primaryKeyColumns != null && primaryKeyColumns.contains(columnMetadata.getColumnName())) {
          columnProperty.setPrimaryKey(true);
        }
        columnProperty.setNativeType(columnMetadata.getNativeType());
        columnProperty.setRuntimeType(columnMetadata.getRuntimeType());
        columnProperty.setSpectrumDataType(runtimeTypeManager.getSpectrumTypeForRuntimeType(columnMetadata.getRuntimeType()));
        columnProperty.setSourceId(entityId);
        columnProperty.setDataSourceConnectionName(connectionName);
        columnProperty.setSourceTableName(sourceEntityName);
        columnProperty.setSourceType(sourceEntityType);
        columnProperty.setCreatedDateTime(new Date());
        columnProperty.setLastUpdatedDateTime(new Date());
        columnProperty.setDataSourceConnectionType(sourceType);
        // Only the Nullable null type allows null. Any other or unknown value gives false.
        columnProperty.setAllowNull(columnMetadata.getNullType() == EntityItemColumnMetadata.NullType.Nullable);
        columnProperty.setUpdatable(columnMetadata.isUpdatable());
        columnProperty.setSearchable(columnMetadata.isSearchable());
        columnProperty.setAutoIncremented(columnMetadata.getAutoIncremented());
        columnProperty.setCurrency(columnMetadata.getCurrency());
        columnProperty.setAnnotations(columnMetadata.getAnnotations());
        column.setProperties(columnProperty);
        // Retain tags of existing column
        retainOldValues(retainOldValues, column, columnId);
        childIdList.add(columnId);
        childNameList.add(columnMetadata.getColumnName());
        columnIdEntityMap.put(columnId, column);

        Field field = new Field();
        field.setName(columnMetadata.getColumnName());
        field.setType(columnProperty.getSpectrumDataType());
        columns.add(field);
      }
  
      tableProperty.setChildIds(childIdList);
      tableProperty.setChildNames(childNameList);
      // Columns are written before their table entity, which is persisted later in
      // fetchEntityMetadata.
      storePersistenceManager.persistAndUpdateAlias(indexName, columnIdEntityMap);
    } catch (StoreConnectionException e) {
      // A store failure aborts the whole batch, with the cause wrapped as
      // DiscoveryManagementException.
      throw new DiscoveryManagementException(e.getMessage(), e);
    }
    return columns;
  }
  
  /*
   * Retains tags of existing entity
   */
  private void retainOldValues(boolean retainOldValues, Entity entity, String entityId) throws StoreConnectionException {
    if(retainOldValues) {
      Entity existingEntity = storeIndexQueryManager.executeQueryById(indexName, entityId, Entity.class);
      if(existingEntity != null) {
        List<String> existingTags = existingEntity.getProperties().getTags();
        if(existingTags != null && existingTags.size() > 0) {
          entity.getProperties().setTags(existingTags);
        }
      }
    }
  }
  
  
  /**
   * Matches case-insensitively. The three source-specific entity types all collapse to Table, and
   * any unmatched string, for example "SYSTEM TABLE", gives None.
   */
  private DiscoveryEntities.ENTITY_TYPE getEntityType(String entityType) {
    if(DiscoveryEntities.ENTITY_TYPE.Column.toString().compareToIgnoreCase(entityType) == 0) {
      return DiscoveryEntities.ENTITY_TYPE.Column;
    } else if(DiscoveryEntities.ENTITY_TYPE.Table.toString().compareToIgnoreCase(entityType) == 0
              || DiscoveryEntities.SOURCE_SPECIFIC_ENTITY_TYPE.Eloqua_Activity.getEntityType().compareToIgnoreCase(entityType) == 0
              || DiscoveryEntities.SOURCE_SPECIFIC_ENTITY_TYPE.Eloqua_Entity.getEntityType().compareToIgnoreCase(entityType) == 0
              || DiscoveryEntities.SOURCE_SPECIFIC_ENTITY_TYPE.Eloqua_CustomEntity.getEntityType().compareToIgnoreCase(entityType) == 0) {
      return DiscoveryEntities.ENTITY_TYPE.Table;
    } else if(DiscoveryEntities.ENTITY_TYPE.Connection.toString().compareToIgnoreCase(entityType) == 0) {
      return DiscoveryEntities.ENTITY_TYPE.Connection;
    } else if(DiscoveryEntities.ENTITY_TYPE.View.toString().compareToIgnoreCase(entityType) == 0) {
      return DiscoveryEntities.ENTITY_TYPE.View;
    } else if(DiscoveryEntities.ENTITY_TYPE.Synonym.toString().compareToIgnoreCase(entityType) == 0) {
      return DiscoveryEntities.ENTITY_TYPE.Synonym;
    } else {
      return DiscoveryEntities.ENTITY_TYPE.None;
    }
  }
  
  /*
   * Find and remove deleted entities i.e all entities with version in the range 0 to entityNewVersion
   */
  private void findRemoveDeletedEntities() throws StoreConnectionException {
    // Selects by the version field from 0 up to entityNewVersion. Which bounds count as included
    // is up to executeQueryOnRange.
    List<Entity> storedDeletedEntities = storeIndexQueryManager.executeQueryOnRange(indexName, "version", 0l, entityNewVersion, Entity.class);
    List<String> entityIds = new ArrayList<>();
    if(storedDeletedEntities != null) {
      for(Entity entity : storedDeletedEntities) {
        entityIds.add(entity.getId());
      }
    }
    // delete is called even when nothing matched, with an empty id list.
    storePersistenceManager.delete(indexName, entityIds);
  }
  
  /**
   * Keeps only fields whose Spectrum type equals "string" exactly. These are the only columns sent
   * to semantic analysis.
   */
  private List<Field> filterOutNonStringColumns(List<Field> columns) {
    List<Field> columnList = new ArrayList<>();
    columns.stream().filter(column -> column.getType().equals("string")).forEach(columnList::add);
    return columnList;
  }

  @Audit(module = "Metadata Insights Discovery", level = AuditLogger.Level.INFO, event ="Started", exceptionConvertsToError = true, objectId ="#connectionName", objectType = "Semantic Analysis", message = "#message")
  private void registerInfoAuditLogSemanticStarted(String connectionName, String message) {};

  @Audit(module = "Metadata Insights Discovery", level = AuditLogger.Level.ERROR, event ="Failed", exceptionConvertsToError = true, objectId ="#connectionName", objectType = "Semantic Analysis", message = "#message")
  private void registerErrorAuditLog(String connectionName, String message) {};

  /**
   * Must be called before discoverMetadata or reDiscoverMetadata, because both dereference this
   * factory first.
   */
  public void setDataBaseSystemSchemaProviderFactory(DataBaseSystemSchemaProviderFactory dataBaseSystemSchemaProviderFactory) {
    this.dataBaseSystemSchemaProviderFactory = dataBaseSystemSchemaProviderFactory;
  }
}
