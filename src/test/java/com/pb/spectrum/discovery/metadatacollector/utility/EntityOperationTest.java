/*
 * Checks the status and counter rules that updateConnectionEntity applies to one connection
 * entity, without running a discovery. Before each test the entity is created and given a creation
 * time and a total of 4 discoverable assets. Each test then sends a sequence of updates, each
 * naming a field group and a map of values, and reads back the overall, metadata and semantic
 * statuses and the progress counters. The sequences cover completion with and without semantic
 * work, metadata and semantic errors, semantic work finishing before metadata discovery, and the
 * repair that shrinks the total after an error.
 */
package com.pb.spectrum.discovery.metadatacollector.utility;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.discovery.common.constants.Constant.CONNECTION_UPDATE_FIELDS;
import com.pb.spectrum.discovery.metadatacollector.DiscoveryTestSupport;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection entity's status and progress rules, through the store stand-in.
 */
class EntityOperationTest extends DiscoveryTestSupport {

    /**
     * Every update and read in this class targets this index and connection.
     */
    private static final String INDEX = "index-a";
    private static final String CONNECTION = "a";

    @BeforeEach
    void startRun() throws Exception {
        // The returned entity is ignored. What matters is the entity left in the index, which the
        // updates below change.
        entityOperation.getConnectionEntity(INDEX, CONNECTION, "Postgres", true, false);
        update(CONNECTION_UPDATE_FIELDS.DiscoveryOverallStatus, Map.of("CreateDateTime", new Date()));
        // The total is sent as the string "4", while later tests send counts as integers, so both
        // forms are accepted.
        update(CONNECTION_UPDATE_FIELDS.ProgressInfo, Map.of("TotalDiscoverableAssetCount", "4"));
    }

    @Test
    void aNewRunIsInProgress() throws Exception {
        // After the set-up updates, both the overall and the metadata status read
        // DiscoveryInProgress.
        JsonNode properties = entity(INDEX, CONNECTION).path("properties");
        assertEquals("DiscoveryInProgress", properties.at("/overallDiscoveryStatus/currentStatus").asText());
        assertEquals("DiscoveryInProgress", properties.at("/discoveryProcessStatus/currentStatus").asText());
        assertFalse(properties.path("createdDateTime").isNull());
    }

    @Test
    void metadataCompleteWithNoSemanticWorkCompletesTheRunAndItsCounters() throws Exception {
        // With no semantic status ever set, completing metadata discovery completes the whole run.
        update(CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus, Map.of("DiscoveryProcessStatus", "DiscoveryComplete"));

        JsonNode connection = entity(INDEX, CONNECTION);
        assertEquals("DiscoveryComplete", connection.at("/properties/overallDiscoveryStatus/currentStatus").asText());
        assertFalse(connection.at("/properties/lastUpdatedDateTime").isNull());
        JsonNode progress = connection.at("/entityAdditionalInfo/discoveryProgressInfo");
        // The total of 4 is copied to TotalDiscoveredAssetCount, and the two stage counters come
        // out at 2 each.
        assertEquals("4", progress.path("TotalDiscoveredAssetCount").asText());
        assertEquals("2", progress.path("MetadataDiscoveredAssetsCount").asText());
        assertEquals("2", progress.path("SemanticCompleteCount").asText());
    }

    @Test
    void discoveryErrorEndsIncompleteWithItsReason() throws Exception {
        // The reason is stored as given, quotes included, and the overall status gets a fixed
        // message of its own.
        update(CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus,
                Map.of("DiscoveryProcessStatus", "DiscoveryError", "Reason", "Table \"T\" vanished"));

        JsonNode properties = entity(INDEX, CONNECTION).path("properties");
        assertEquals("DiscoveryError", properties.at("/discoveryProcessStatus/currentStatus").asText());
        assertEquals("Table \"T\" vanished", properties.at("/discoveryProcessStatus/errorReason").asText());
        assertEquals("DiscoveryInComplete", properties.at("/overallDiscoveryStatus/currentStatus").asText());
        assertEquals("Discovery finished with error/s.", properties.at("/overallDiscoveryStatus/errorReason").asText());
    }

    @Test
    void semanticAnalysisFinishedBeforeMetadataDiscoveryCompletesTheRun() throws Exception {
        // Analysis is marked running and 2 of 4 assets counted. A further in-progress update with
        // an empty Reason does not finish the run while metadata discovery is still open.
        update(CONNECTION_UPDATE_FIELDS.SemanticStatus, Map.of("SemanticProcessStatus", "SemanticInProgress"));
        update(CONNECTION_UPDATE_FIELDS.ProgressInfo, Map.of("TotalDiscoveredAssetCount", 4, "SemanticCompleteCount", 2));
        update(CONNECTION_UPDATE_FIELDS.SemanticStatus, Map.of("SemanticProcessStatus", "SemanticInProgress", "Reason", ""));
        assertEquals("DiscoveryInProgress", entity(INDEX, CONNECTION).at("/properties/overallDiscoveryStatus/currentStatus").asText());

        // Completing metadata afterwards also moves the semantic status to SemanticComplete and
        // completes the run.
        update(CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus, Map.of("DiscoveryProcessStatus", "DiscoveryComplete"));

        JsonNode properties = entity(INDEX, CONNECTION).path("properties");
        assertEquals("SemanticComplete", properties.at("/semanticAnalysisProcessStatus/currentStatus").asText());
        assertEquals("DiscoveryComplete", properties.at("/overallDiscoveryStatus/currentStatus").asText());
    }

    @Test
    void aSemanticErrorEndsTheRunIncomplete() throws Exception {
        // Metadata is complete, but with only one semantic count a SemanticError leaves the run in
        // progress.
        update(CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus, Map.of("DiscoveryProcessStatus", "DiscoveryComplete"));
        update(CONNECTION_UPDATE_FIELDS.ProgressInfo, Map.of("TotalDiscoverableAssetCount", "4"));
        update(CONNECTION_UPDATE_FIELDS.ProgressInfo, Map.of("SemanticCompleteCount", 1));
        update(CONNECTION_UPDATE_FIELDS.SemanticStatus, Map.of("SemanticProcessStatus", "SemanticError", "Reason", "x"));
        assertEquals("DiscoveryInProgress", entity(INDEX, CONNECTION).at("/properties/overallDiscoveryStatus/currentStatus").asText());

        // After a second count of 1, the next semantic update ends the analysis. The earlier error
        // is kept, so the status is SemanticErrorComplete and the run ends DiscoveryInComplete.
        update(CONNECTION_UPDATE_FIELDS.ProgressInfo, Map.of("SemanticCompleteCount", 1));
        update(CONNECTION_UPDATE_FIELDS.SemanticStatus, Map.of("SemanticProcessStatus", "SemanticInProgress", "Reason", ""));

        JsonNode properties = entity(INDEX, CONNECTION).path("properties");
        assertEquals("SemanticErrorComplete", properties.at("/semanticAnalysisProcessStatus/currentStatus").asText());
        assertEquals("DiscoveryInComplete", properties.at("/overallDiscoveryStatus/currentStatus").asText());
    }

    @Test
    void anErrorRepairLowersTheTotalToTheDiscoveredAssetsAndEndsTheRunIncomplete() throws Exception {
        // One asset passed each stage before a metadata error. With analysis still marked running,
        // the run stays in progress.
        update(CONNECTION_UPDATE_FIELDS.SemanticStatus, Map.of("SemanticProcessStatus", "SemanticInProgress"));
        update(CONNECTION_UPDATE_FIELDS.ProgressInfo, Map.of("MetadataDiscoveredAssetsCount", 1, "SemanticCompleteCount", 1));
        update(CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus,
                Map.of("DiscoveryProcessStatus", "DiscoveryError", "Reason", "permission denied"));
        assertEquals("DiscoveryInProgress", entity(INDEX, CONNECTION).at("/properties/overallDiscoveryStatus/currentStatus").asText());

        // The repair takes no values. It lowers TotalDiscoverableAssetCount from 4 to 2, matching
        // the 1 + 1 counted so far. Analysis then counts as complete and the run ends
        // DiscoveryInComplete.
        update(CONNECTION_UPDATE_FIELDS.DiscoveryErrorCompleteProgressCount, null);

        JsonNode connection = entity(INDEX, CONNECTION);
        assertEquals("2", connection.at("/entityAdditionalInfo/discoveryProgressInfo/TotalDiscoverableAssetCount").asText());
        assertEquals("SemanticComplete", connection.at("/properties/semanticAnalysisProcessStatus/currentStatus").asText());
        assertEquals("DiscoveryInComplete", connection.at("/properties/overallDiscoveryStatus/currentStatus").asText());
    }

    /**
     * Copies the values into a HashMap so the callee gets a mutable map, since Map.of maps are
     * immutable. A null map is passed on unchanged for updates that carry no values.
     */
    private void update(CONNECTION_UPDATE_FIELDS field, Map<String, Object> values) throws Exception {
        entityOperation.updateConnectionEntity(INDEX, CONNECTION, field, values == null ? null : new HashMap<>(values));
    }
}
