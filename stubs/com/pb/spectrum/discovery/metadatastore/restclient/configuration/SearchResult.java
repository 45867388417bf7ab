// Stand-in for the metadata store's search result (stubs/).
package com.pb.spectrum.discovery.metadatastore.restclient.configuration;

import com.pb.spectrum.discovery.common.configuration.Entity;

import java.util.List;

/**
 * The entities a search found.
 */
public class SearchResult {
    private final List<Entity> entity;

    public SearchResult(List<Entity> entity) {
        this.entity = entity;
    }

    public List<Entity> getEntity() {
        return entity;
    }
}
