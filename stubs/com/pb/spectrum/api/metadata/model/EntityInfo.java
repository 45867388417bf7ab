// Stand-in for the platform's metadata model (stubs/).
package com.pb.spectrum.api.metadata.model;

import java.util.Map;

/**
 * A table or view of a source, with its properties SCHEMA and TYPE.
 */
public class EntityInfo {
    private final String entityName;
    private final Map<String, Object> entityProperties;

    public EntityInfo(String entityName, Map<String, Object> entityProperties) {
        this.entityName = entityName;
        this.entityProperties = entityProperties;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getEntityProperties() {
        return entityProperties;
    }
}
