// Stand-in for the metadata store's write client (stubs/), over InMemoryMetadataStore.
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.discovery.metadatastore.InMemoryMetadataStore;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException.ERROR_CODE;

import java.util.List;
import java.util.Map;

/**
 * Writes, updates and deletes documents and indexes.
 *
 * @param <T> type of the entities written
 */
public class StorePersistenceManager<T> {

    private InMemoryMetadataStore metadataStore;

    public void setMetadataStore(InMemoryMetadataStore metadataStore) {
        this.metadataStore = metadataStore;
    }

    /**
     * Writes the entity under the id, creating the index when there is none.
     */
    public void persist(String indexName, String id, T entity) throws StoreConnectionException {
        synchronized (metadataStore) {
            metadataStore.getOrCreateIndex(indexName).put(id, (ObjectNode) metadataStore.toJson(entity));
        }
    }

    /**
     * Writes each entity under its id and puts the index under the search alias.
     */
    public void persistAndUpdateAlias(String indexName, Map<String, T> idEntityMap) throws StoreConnectionException {
        synchronized (metadataStore) {
            for (Map.Entry<String, T> idEntity : idEntityMap.entrySet()) {
                persist(indexName, idEntity.getKey(), idEntity.getValue());
            }
            metadataStore.getAliasedIndexes().add(indexName);
        }
    }

    /**
     * Deletes the documents with the ids; an index that does not exist is left alone.
     */
    public void delete(String indexName, List<String> ids) throws StoreConnectionException {
        synchronized (metadataStore) {
            Map<String, ObjectNode> index = metadataStore.getIndexes().get(indexName);
            if (index != null) {
                ids.forEach(index::remove);
            }
        }
    }

    /**
     * Deletes the whole index.
     */
    public void delete(String indexName) throws StoreConnectionException {
        synchronized (metadataStore) {
            metadataStore.getIndex(indexName);
            metadataStore.getIndexes().remove(indexName);
            metadataStore.getAliasedIndexes().remove(indexName);
        }
    }

    /**
     * Sets the field at the dotted path, such as "properties.overallDiscoveryStatus.currentStatus",
     * of a stored document. A String value is read as the text of a JSON string, as the store
     * takes it, so escaped text is stored as the text it stands for.
     */
    public void updateEntity(String indexName, String id, String path, Object value) throws StoreConnectionException {
        synchronized (metadataStore) {
            ObjectNode document = getDocument(indexName, id);
            int lastDot = path.lastIndexOf('.');
            ObjectNode parent = lastDot < 0 ? document
                    : document.withObject("/" + path.substring(0, lastDot).replace('.', '/'));
            parent.set(path.substring(lastDot + 1), value instanceof String
                    ? metadataStore.readJson("\"" + value + "\"") : metadataStore.toJson(value));
        }
    }

    /**
     * Merges the JSON object into a stored document: objects are merged field by field, other
     * values replace the stored ones.
     */
    public void updateEntity(String indexName, String id, String json) throws StoreConnectionException {
        synchronized (metadataStore) {
            merge(getDocument(indexName, id), metadataStore.readJson(json));
        }
    }

    private ObjectNode getDocument(String indexName, String id) throws StoreConnectionException {
        ObjectNode document = metadataStore.getIndex(indexName).get(id);
        if (document == null) {
            throw new StoreConnectionException(ERROR_CODE.DocumentNotFoundException, "no document [" + id + "]");
        }
        return document;
    }

    private static void merge(ObjectNode document, JsonNode update) {
        for (Map.Entry<String, JsonNode> field : update.properties()) {
            JsonNode current = document.get(field.getKey());
            if (current instanceof ObjectNode && field.getValue().isObject()) {
                merge((ObjectNode) current, field.getValue());
            } else {
                document.set(field.getKey(), field.getValue());
            }
        }
    }
}
