/*
 * Keeps a connection's counters in two string-to-string maps, so every count is held as text and
 * has to be parsed by whoever reads it as a number.
 */
package com.pb.spectrum.discovery.common.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Counters of a connection entity: asset counts by type and discovery progress, as strings.
 */
public class EntityAdditionalInfo {
    private Map<String, String> assetCountInfo = new HashMap<>();
    private Map<String, String> discoveryProgressInfo = new HashMap<>();

    /**
     * Returns the live map, so changes to it change this object.
     */
    public Map<String, String> getAssetCountInfo() {
        return assetCountInfo;
    }

    public void setAssetCountInfo(Map<String, String> assetCountInfo) {
        this.assetCountInfo = assetCountInfo;
    }

    public Map<String, String> getDiscoveryProgressInfo() {
        return discoveryProgressInfo;
    }

    public void setDiscoveryProgressInfo(Map<String, String> discoveryProgressInfo) {
        this.discoveryProgressInfo = discoveryProgressInfo;
    }
}
