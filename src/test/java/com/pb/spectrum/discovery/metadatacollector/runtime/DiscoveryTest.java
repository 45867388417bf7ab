/*
 * Drives discovery end to end against sample sources and checks what reaches the store. It covers
 * the licence and connection errors recorded by startDiscovering and the table, view, column, key
 * and relationship entities written by metadata discovery. It also covers the semantic types and
 * counters from analysis, how a second discovery merges with the first, and the profile run of an
 * analysed table. Entity ids join the connection name, schema, table and column with underscores,
 * so each test builds them from its generated connection name. Stored entities are read back as
 * JSON and checked by JSON pointer.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.ProfileResultMetadata;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.DiscoveryTestSupport;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic.SemanticAnalysisTaskSemaphore;
import com.pb.spectrum.profiling.api.ProfilingTaskEvent;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * First discovery, re-discovery, semantic analysis results and profile status (jobs 1, 2, 3, 8).
 */
class DiscoveryTest extends DiscoveryTestSupport {

    @Test
    void startDiscoveringRecordsThatTheConnectorIsNotLicensed() throws Exception {
        String connection = shopSource();

        // With this licence manager the connector is refused. The connection entity still records
        // DiscoveryInComplete and a reason naming the connection, but no table entity is written.
        manager.startDiscovering(connection, SOURCE_TYPE, true, context.getBean(MetadataDiscoveryLicenseManagerProvider.class));

        String index = entityOperation.getConnectionIndex(connection);
        JsonNode properties = entity(index, connection).path("properties");
        assertEquals("DiscoveryInComplete", manager.getDiscoveryStatus(connection));
        assertEquals("The connector for connection " + connection + " is not licensed.",
                properties.at("/discoveryProcessStatus/errorReason").asText());
        assertNull(storeIndexQueryManager.executeQueryById(index, connection + "_PUBLIC_CUSTOMERS", Entity.class));
    }

    @Test
    void startDiscoveringRecordsAConnectionError() throws Exception {
        // An unknown connection still gets an index and a connection entity, so the failure is
        // recorded there rather than thrown.
        manager.startDiscovering("unknown", SOURCE_TYPE, true, context.getBean(MetadataDiscoveryLicenseManagerProvider.class));

        JsonNode properties = entity(entityOperation.getConnectionIndex("unknown"), "unknown").path("properties");
        assertEquals("No settings for the connection unknown.", properties.at("/discoveryProcessStatus/errorReason").asText());
        assertEquals("DiscoveryInComplete", properties.at("/overallDiscoveryStatus/currentStatus").asText());
    }

    @Test
    void discoverMetadataStoresTablesViewsColumnsKeysAndRelationships() throws Exception {
        String connection = shopSource();
        String index = discoverMetadata(connection, true);

        // Before completeMetadataDiscovery the progress already shows 6 assets to discover, with 3
        // counted as metadata-discovered.
        JsonNode progress = entity(index, connection).at("/entityAdditionalInfo/discoveryProgressInfo");
        assertEquals("6", progress.path("TotalDiscoverableAssetCount").asText());
        assertEquals("3", progress.path("MetadataDiscoveredAssetsCount").asText());
        completeMetadataDiscovery(index, connection);

        String customers = connection + "_PUBLIC_CUSTOMERS";
        String orders = connection + "_PUBLIC_ORDERS";
        JsonNode customersTable = entity(index, customers);
        assertEquals("Table", customersTable.path("type").asText());
        // childIds lists the table's columns in the order ID, EMAIL, AGE.
        assertEquals("[\"" + customers + "_ID\",\"" + customers + "_EMAIL\",\"" + customers + "_AGE\"]",
                customersTable.at("/properties/childIds").toString());
        // On a referenced table, primaryKeyMetadata holds its key columns and the tables that
        // refer to it, here ORDERS through FK_ORDERS_CUSTOMER.
        assertEquals("[\"ID\"]", customersTable.at("/properties/primaryKeyMetadata/columnNames").toString());
        assertEquals("[\"" + orders + "\"]", customersTable.at("/properties/primaryKeyMetadata/referenceTables").toString());
        assertEquals("FK_ORDERS_CUSTOMER", customersTable.at("/properties/relationshipObjectList/0/name").asText());

        // The referring side stores the foreign key with the referenced table's entity id and its
        // own key columns.
        JsonNode foreignKey = entity(index, orders).at("/properties/foreignKeys/0");
        assertEquals(customers, foreignKey.path("referenceTableId").asText());
        assertEquals("[\"CUSTOMER_ID\"]", foreignKey.path("columnNames").toString());
        // A separate entity with id PK_FK_ENTITY_ID maps each referenced table to the tables
        // pointing at it.
        assertTrue(entity(index, PK_FK_ENTITY_ID).at("/pkFkRelatedTables/" + customers).toString().contains(orders));

        JsonNode email = entity(index, customers + "_EMAIL");
        assertEquals("Column", email.path("type").asText());
        assertEquals("string", email.at("/properties/spectrumDataType").asText());
        assertTrue(entity(index, customers + "_ID").at("/properties/primaryKey").asBoolean());
        assertEquals("View", entity(index, connection + "_PUBLIC_CUSTOMER_EMAILS").path("type").asText());
        // No entity is written for the SETTINGS table of the sys schema.
        assertNull(storeIndexQueryManager.executeQueryById(index, connection + "_sys_SETTINGS", Entity.class));

        // Asset counts are read only after the run reaches DiscoveryComplete: 1 view and 8 columns
        // here.
        await(() -> "DiscoveryComplete".equals(manager.getDiscoveryStatus(connection)));
        JsonNode counts = entity(index, connection).at("/entityAdditionalInfo/assetCountInfo");
        assertEquals("1", counts.path("View").asText());
        assertEquals("8", counts.path("Column").asText());
    }

    @Test
    void semanticAnalysisWritesTheSemanticTypesOfStringColumns() throws Exception {
        String connection = shopSource();
        String index = discover(connection);

        // EMAIL gets a single semantic type, Email, with probability 1.0. AGE gets an empty list
        // rather than a missing field.
        JsonNode semanticType = entity(index, connection + "_PUBLIC_CUSTOMERS_EMAIL").at("/properties/semanticType");
        assertEquals("Email", semanticType.at("/0/value").asText());
        assertEquals(1.0, semanticType.at("/0/probability").asDouble());
        assertEquals(0, entity(index, connection + "_PUBLIC_CUSTOMERS_AGE").at("/properties/semanticType").size());
        // Job records are gone once analysis is complete.
        assertTrue(semanticJobs(connection).isEmpty());
        assertEquals("SemanticComplete",
                entity(index, connection).at("/properties/semanticAnalysisProcessStatus/currentStatus").asText());
    }

    @Test
    void aResultEventWithoutResultsOrJobRecordStillCountsForItsConnection() throws Exception {
        // A single-table source keeps the semantic counts small.
        String connection = source("CREATE TABLE T (ID INT PRIMARY KEY)");
        String index = discoverMetadata(connection, true);
        // The count is stored as text, so it is parsed to measure the increase.
        String before = entity(index, connection).at("/entityAdditionalInfo/discoveryProgressInfo/SemanticCompleteCount").asText();
        // Job 901 has a stored record, while job 902 has none.
        SemanticJobDetailEntity job = new SemanticJobDetailEntity();
        job.setId("SemanticJobId_901");
        job.setConnectionName(connection);
        job.setTableEntityId(connection + "_PUBLIC_T");
        storePersistenceManager.persist("discovery_searchquery_index", job.getId(), job);
        // This map ties a profiling run id to its connection. Registering both ids is what lets
        // the events below be credited to this connection.
        Map<Long, String> runs = context.getBean(SemanticAnalysisTaskSemaphore.class).getSemanticJobIdMap();
        runs.put(901L, connection);
        runs.put(902L, connection);

        // fireEvent hands each event to its listeners in the calling thread, so the effects can be
        // checked right after.
        ProductEventManager events = context.getBean(ProductEventManager.class);
        // Event 901 carries an empty result map and event 902 a null one. Each still adds one to
        // SemanticCompleteCount.
        events.fireEvent(new ProfilingTaskEvent(901, "success", "", Map.of()));
        events.fireEvent(new ProfilingTaskEvent(902, "success", "", null));

        JsonNode connectionEntity = entity(index, connection);
        assertEquals(Integer.parseInt(before) + 2,
                connectionEntity.at("/entityAdditionalInfo/discoveryProgressInfo/SemanticCompleteCount").asInt());
        // Two extra counts do not finish the analysis, and the record of job 901 is removed.
        assertEquals("SemanticInProgress", connectionEntity.at("/properties/semanticAnalysisProcessStatus/currentStatus").asText());
        assertTrue(semanticJobs(connection).isEmpty());
    }

    @Test
    void reDiscoveryKeepsTagsAndRemovesWhatLeftTheSource() throws Exception {
        String connection = shopSource();
        String index = discover(connection);
        String customers = connection + "_PUBLIC_CUSTOMERS";
        // The tag set before re-discovery must survive it. The view and ORDERS table are dropped
        // from the source so they no longer exist there.
        manager.updateEntity(connection, customers + "_EMAIL", "{\"properties\": {\"tags\": [\"pii\"]}}");
        execute(connection, "DROP VIEW CUSTOMER_EMAILS", "DROP TABLE ORDERS");

        // The second discovery writes into the same index as the first.
        discoverMetadata(connection, false);

        assertEquals("[\"pii\"]", entity(index, customers + "_EMAIL").at("/properties/tags").toString());
        // A dropped table disappears together with its columns, such as ORDERS_TOTAL, while the
        // kept table and the connection entity remain.
        assertNull(storeIndexQueryManager.executeQueryById(index, connection + "_PUBLIC_ORDERS", Entity.class));
        assertNull(storeIndexQueryManager.executeQueryById(index, connection + "_PUBLIC_ORDERS_TOTAL", Entity.class));
        assertFalse(entity(index, customers).isNull());
        assertFalse(entity(index, connection).isNull());
    }

    @Test
    void profileStatusGivesTheRunOfAnAnalysedTable() throws Exception {
        String connection = shopSource();
        discover(connection);

        // The status is looked up by bare table name, not entity id. CUSTOMERS was analysed and
        // has a positive run id, while ORDERS gets null.
        ProfileResultMetadata profile = manager.getProfileStatus(connection, "CUSTOMERS");
        assertEquals("Succeeded", profile.getProfileRunStatus());
        assertTrue(profile.getProfileRunId() > 0);
        assertNull(manager.getProfileStatus(connection, "ORDERS"));
        // No semantic job records remain once discovery has finished.
        assertEquals(List.of(), semanticJobs(connection));
    }
}
