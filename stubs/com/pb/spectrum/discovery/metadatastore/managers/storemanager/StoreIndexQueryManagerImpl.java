// Stand-in for the metadata store's index query client (stubs/), over InMemoryMetadataStore.
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.metadatastore.InMemoryMetadataStore;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the documents of one index. Every read of an index that does not exist throws
 * IndexNotFoundException.
 *
 * @param <T> type of the entities read
 */
public class StoreIndexQueryManagerImpl<T extends Entity> {

    private InMemoryMetadataStore metadataStore;

    public void setMetadataStore(InMemoryMetadataStore metadataStore) {
        this.metadataStore = metadataStore;
    }

    /**
     * Returns the document with the id, or null when there is none.
     */
    public T executeQueryById(String indexName, String id, Class<? extends T> entityClass) throws StoreConnectionException {
        synchronized (metadataStore) {
            ObjectNode document = metadataStore.getIndex(indexName).get(id);
            return document == null ? null : metadataStore.toEntity(document, entityClass);
        }
    }

    /**
     * Returns the documents whose top-level field, or whose id for "_id", equals the value.
     */
    public List<T> executeQuery(String indexName, String field, String value, Class<? extends T> entityClass)
            throws StoreConnectionException {
        List<T> entities = new ArrayList<>();
        synchronized (metadataStore) {
            for (Map.Entry<String, ObjectNode> document : metadataStore.getIndex(indexName).entrySet()) {
                String fieldValue = "_id".equals(field) ? document.getKey() : document.getValue().path(field).asText(null);
                if (value.equals(fieldValue)) {
                    entities.add(metadataStore.toEntity(document.getValue(), entityClass));
                }
            }
        }
        return entities;
    }

    /**
     * Returns the documents whose numeric field lies from "from" (inclusive) to "to" (exclusive).
     */
    public List<T> executeQueryOnRange(String indexName, String field, long from, long to, Class<? extends T> entityClass)
            throws StoreConnectionException {
        List<T> entities = new ArrayList<>();
        synchronized (metadataStore) {
            for (ObjectNode document : metadataStore.getIndex(indexName).values()) {
                JsonNode fieldValue = document.path(field);
                if (fieldValue.isNumber() && fieldValue.asLong() >= from && fieldValue.asLong() < to) {
                    entities.add(metadataStore.toEntity(document, entityClass));
                }
            }
        }
        return entities;
    }

    /**
     * Counts the documents of each of the given types, among those whose field equals the value
     * (all documents when the field is empty); types with no document get no count.
     */
    public Map<String, Long> executeAggregateBucketCount(String indexName, String field, String value, List<String> types)
            throws StoreConnectionException {
        Map<String, Long> counts = new HashMap<>();
        synchronized (metadataStore) {
            for (ObjectNode document : metadataStore.getIndex(indexName).values()) {
                String type = document.path("type").asText();
                if ((field.isEmpty() || value.equals(document.path(field).asText())) && types.contains(type)) {
                    counts.merge(type, 1L, Long::sum);
                }
            }
        }
        return counts;
    }
}
