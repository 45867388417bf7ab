// Stand-in for the metadata store's search client (stubs/), over InMemoryMetadataStore.
package com.pb.spectrum.discovery.metadatastore.managers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.metadatastore.InMemoryMetadataStore;
import com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector.StoreConnectionException;
import com.pb.spectrum.discovery.metadatastore.restclient.configuration.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the indexes under the search alias with a filter.
 */
public class SearchManager {

    private InMemoryMetadataStore metadataStore;

    public void setMetadataStore(InMemoryMetadataStore metadataStore) {
        this.metadataStore = metadataStore;
    }

    /**
     * Returns the entities that pass the filter, skipping the first "from" and keeping at most
     * "size". The filter is an aggregateFilter joining its filterCriteriaList with AND or OR, or a
     * simpleFilter whose EQ holds when the field named by the primaryOperand (a dotted path) equals
     * one of the secondaryOperand's values.
     *
     * @param indexName       an aliased index, or "" for all of them
     * @param filterListJson  the filter as JSON
     * @param sortJson        sort order; the results keep the store's order, so none is read
     */
    public SearchResult executeQuery(String indexName, int from, int size, String filterListJson, String sortJson)
            throws StoreConnectionException {
        List<Entity> entities = new ArrayList<>();
        int matched = 0;
        synchronized (metadataStore) {
            JsonNode filter = metadataStore.readJson(filterListJson);
            for (String aliasedIndex : metadataStore.getAliasedIndexes()) {
                if (!indexName.isEmpty() && !indexName.equals(aliasedIndex)) {
                    continue;
                }
                for (ObjectNode document : metadataStore.getIndex(aliasedIndex).values()) {
                    if (matches(filter, document) && matched++ >= from && entities.size() < size) {
                        entities.add(metadataStore.toEntity(document, Entity.class));
                    }
                }
            }
        }
        return new SearchResult(entities);
    }

    private static boolean matches(JsonNode filter, JsonNode document) {
        if ("aggregateFilter".equals(filter.path("className").asText())) {
            boolean and = !"OR".equalsIgnoreCase(filter.path("joinOperator").asText());
            for (JsonNode criterion : filter.path("filterCriteriaList")) {
                if (matches(criterion, document) != and) {
                    return !and;
                }
            }
            return and;
        }
        JsonNode field = document.at("/" + filter.path("primaryOperand").path("name").asText().replace('.', '/'));
        if ("EQ".equals(filter.path("operator").asText()) && field.isValueNode()) {
            for (JsonNode value : filter.path("secondaryOperand").path("values")) {
                if (value.asText().equals(field.asText())) {
                    return true;
                }
            }
        }
        return false;
    }
}
