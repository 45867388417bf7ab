/*
 * Exercises the manager's operations on discovered connections: cancelling a run, removing or
 * deleting a connection's entities, merging a JSON update into an entity, reading the overall
 * status, and the start-up pass that repairs runs left open. Each test creates its own source
 * through the shared support class and drives discovery part way or to the end. It then acts and
 * checks the stored entities, the connection's index, the profile run and the semantic job records
 * left behind. Unknown connection names cover the error paths.
 */
package com.pb.spectrum.discovery.metadatacollector.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.metadatacollector.DiscoveryTestSupport;
import com.pb.spectrum.discovery.metadatacollector.exception.DiscoveryManagementException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cancel, remove, update, status and start-up recovery of discovered connections (jobs 4 to 7, 9).
 */
class ConnectionManagementTest extends DiscoveryTestSupport {

    @Test
    void cancelDiscoveryCancelsRunningAnalysisAndRemovesTheConnection() throws Exception {
        String connection = slowSource();
        String index = discoverMetadata(connection, true);
        completeMetadataDiscovery(index, connection);
        // Metadata discovery is complete here, yet the overall status is still
        // DiscoveryInProgress, so the cancel has a running analysis to act on.
        assertEquals("DiscoveryInProgress", manager.getDiscoveryStatus(connection));

        manager.cancelDiscovery(connection);

        // The table's profile run must end Cancelled rather than finish.
        assertEquals("Cancelled", manager.getProfileStatus(connection, "SLOW_CONTACTS").getProfileRunStatus());
        // Once the connection's index mapping is gone, the status falls back to "none". Reading an
        // entity from the old index now throws StoreConnectionException instead of returning null.
        assertNull(entityOperation.getConnectionIndex(connection));
        assertEquals("none", manager.getDiscoveryStatus(connection));
        assertTrue(semanticJobs(connection).isEmpty());
        assertThrows(StoreConnectionException.class, () -> entity(index, connection));
        // Cancelling a name with no discovery throws; it is not a no-op.
        assertThrows(DiscoveryManagementException.class, () -> manager.cancelDiscovery("unknown"));
    }

    @Test
    void removeDiscoveredConnectionEntitiesRemovesFinishedAndCancelsRunningDiscoveries() throws Exception {
        String finished = shopSource();
        discover(finished);
        String running = slowSource();
        completeMetadataDiscovery(discoverMetadata(running, true), running);

        manager.removeDiscoveredConnectionEntities(finished);
        manager.removeDiscoveredConnectionEntities(running);

        // The two removals may settle after the calls return, so the test polls until both
        // statuses read "none".
        await(() -> "none".equals(manager.getDiscoveryStatus(finished)) && "none".equals(manager.getDiscoveryStatus(running)));
        assertNull(entityOperation.getConnectionIndex(finished));
        assertEquals("Cancelled", manager.getProfileStatus(running, "SLOW_CONTACTS").getProfileRunStatus());
        // A connection that was never discovered makes deleteConnectionEntities throw.
        assertThrows(DiscoveryManagementException.class, () -> manager.deleteConnectionEntities(List.of("never")));
    }

    @Test
    void updateEntityMergesTheJsonAndStampsTheUpdate() throws Exception {
        String connection = shopSource();
        String index = discover(connection);
        String email = connection + "_PUBLIC_CUSTOMERS_EMAIL";
        // Keeps the timestamp written by discovery, so the update can be shown to restamp it.
        long written = entity(index, email).at("/properties/lastUpdatedDateTime").asLong();

        // The JSON names only tags. The checks below show it is merged into the entity, so the
        // semantic type written by analysis survives alongside the new tags.
        assertTrue(manager.updateEntity(connection, email, "{\"properties\": {\"tags\": [\"pii\", \"contact\"]}}"));

        JsonNode properties = entity(index, email).path("properties");
        assertEquals("[\"pii\",\"contact\"]", properties.path("tags").toString());
        assertEquals("Email", properties.at("/semanticType/0/value").asText());
        assertNotEquals(written, properties.path("lastUpdatedDateTime").asLong());
        DiscoveryManagementException error = assertThrows(DiscoveryManagementException.class,
                () -> manager.updateEntity("unknown", email, "{}"));
        // For an unknown connection the message is fixed text built around the connection name.
        assertEquals("Check if the connection with name unknown exists", error.getMessage());
    }

    @Test
    void discoveryStatusIsTheOverallStatus() throws Exception {
        String connection = shopSource();
        String index = discoverMetadata(connection, true);
        // Right after discoverMetadata the status is DiscoveryInProgress. It reaches
        // DiscoveryComplete only after completeMetadataDiscovery, and not at once, hence the poll.
        assertEquals("DiscoveryInProgress", manager.getDiscoveryStatus(connection));
        completeMetadataDiscovery(index, connection);
        await(() -> "DiscoveryComplete".equals(manager.getDiscoveryStatus(connection)));
        // A connection with no index reports "none" instead of failing.
        assertEquals("none", manager.getDiscoveryStatus("unknown"));
    }

    @Test
    void initializeMarksDiscoveriesLeftInProgressIncomplete() throws Exception {
        String complete = shopSource();
        String completeIndex = discover(complete);
        // Builds an interrupted run: metadata discovery is started but never completed, and its
        // semantic jobs are allowed to drain.
        String interrupted = shopSource();
        String index = discoverMetadata(interrupted, true);
        await(() -> semanticJobs(interrupted).isEmpty());
        // A leftover job record for the interrupted connection is written straight into the job
        // index, so the start-up pass has one to clear.
        SemanticJobDetailEntity leftOver = new SemanticJobDetailEntity();
        leftOver.setId("SemanticJobId_999");
        leftOver.setConnectionName(interrupted);
        storePersistenceManager.persist("discovery_searchquery_index", "SemanticJobId_999", leftOver);
        // Snapshot of the finished connection, which initialize must leave equal.
        JsonNode before = entity(completeIndex, complete);

        // The start-up recovery pass, called directly.
        manager.initialize();

        JsonNode properties = entity(index, interrupted).path("properties");
        assertEquals("DiscoveryInComplete", properties.at("/overallDiscoveryStatus/currentStatus").asText());
        assertEquals("Discovery incomplete due to server shutdown. For details view the audit log files.",
                properties.at("/overallDiscoveryStatus/errorReason").asText());
        assertEquals("DiscoveryError", properties.at("/discoveryProcessStatus/currentStatus").asText());
        assertEquals("SemanticError", properties.at("/semanticAnalysisProcessStatus/currentStatus").asText());
        JsonNode progress = entity(index, interrupted).at("/entityAdditionalInfo/discoveryProgressInfo");
        // All four progress counters are reset to the text "0".
        assertEquals(4, progress.size());
        progress.forEach(count -> assertEquals("0", count.asText()));
        assertTrue(semanticJobs(interrupted).isEmpty());
        // A run that had already finished is not touched by the recovery.
        assertEquals(before, entity(completeIndex, complete));
    }
}
