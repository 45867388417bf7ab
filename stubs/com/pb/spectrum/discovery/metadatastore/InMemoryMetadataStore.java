// Stand-in for the metadata store server (stubs/): indexes held in memory, each a map from id to a
// JSON document. Documents carry their class, so they read back as the class they were written as.
package com.pb.spectrum.discovery.metadatastore;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.EntityProperty;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException.ERROR_CODE;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The store's indexes and the index names under the search alias. Callers hold the store's lock
 * while they use them.
 */
public class InMemoryMetadataStore {

    /** Writes the class of entities and their properties into each document. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
    private abstract static class Typed {
    }

    private final Map<String, Map<String, ObjectNode>> indexes = new LinkedHashMap<>();
    private final Set<String> aliasedIndexes = new LinkedHashSet<>();
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .addMixIn(Entity.class, Typed.class)
            .addMixIn(EntityProperty.class, Typed.class);

    public Map<String, Map<String, ObjectNode>> getIndexes() {
        return indexes;
    }

    public Set<String> getAliasedIndexes() {
        return aliasedIndexes;
    }

    /**
     * Returns the documents of an index by id.
     *
     * @throws StoreConnectionException IndexNotFoundException when there is no such index
     */
    public Map<String, ObjectNode> getIndex(String indexName) throws StoreConnectionException {
        Map<String, ObjectNode> index = indexes.get(indexName);
        if (index == null) {
            throw new StoreConnectionException(ERROR_CODE.IndexNotFoundException, "no such index [" + indexName + "]");
        }
        return index;
    }

    /**
     * Returns the documents of an index by id, creating the index when there is none.
     */
    public Map<String, ObjectNode> getOrCreateIndex(String indexName) {
        return indexes.computeIfAbsent(indexName, name -> new LinkedHashMap<>());
    }

    /**
     * Turns a value into the JSON it is stored as.
     */
    public JsonNode toJson(Object value) {
        return mapper.valueToTree(value);
    }

    /**
     * Reads a JSON text.
     */
    public JsonNode readJson(String json) throws StoreConnectionException {
        try {
            return mapper.readTree(json);
        } catch (Exception e) {
            throw new StoreConnectionException(ERROR_CODE.InvalidRequestException, e.getMessage());
        }
    }

    /**
     * Reads a document back as the class it was written as, which must be of the given class.
     */
    public <T> T toEntity(JsonNode document, Class<T> entityClass) throws StoreConnectionException {
        try {
            return mapper.treeToValue(document, entityClass);
        } catch (Exception e) {
            throw new StoreConnectionException(ERROR_CODE.InvalidRequestException, e.getMessage());
        }
    }
}
