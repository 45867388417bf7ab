/*
 * Base of every entity's properties: where the entity came from, which connection it belongs to,
 * when it was created and last updated, and its tags. Only dataSourceConnectionName and tags can
 * be read back here.
 */
package com.pb.spectrum.discovery.common.configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Properties common to every entity: where it comes from, when it was written and its tags.
 */
public class EntityProperty {
    private String sourceId;
    private String sourceType;
    private String dataSourceConnectionName;
    private String dataSourceConnectionType;
    /**
     * The setters keep the Date objects as passed in, without copying, so later changes to a
     * caller's Date show here too.
     */
    private Date createdDateTime;
    private Date lastUpdatedDateTime;
    private List<String> tags = new ArrayList<>();

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getDataSourceConnectionName() {
        return dataSourceConnectionName;
    }

    public void setDataSourceConnectionName(String dataSourceConnectionName) {
        this.dataSourceConnectionName = dataSourceConnectionName;
    }

    public void setDataSourceConnectionType(String dataSourceConnectionType) {
        this.dataSourceConnectionType = dataSourceConnectionType;
    }

    public void setCreatedDateTime(Date createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public void setLastUpdatedDateTime(Date lastUpdatedDateTime) {
        this.lastUpdatedDateTime = lastUpdatedDateTime;
    }

    /**
     * Returns the live list, which starts empty; setTags replaces it with the reference given.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
