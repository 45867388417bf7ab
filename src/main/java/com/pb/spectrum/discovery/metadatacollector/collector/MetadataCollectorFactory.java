/*
 * Creates metadata collectors: every call builds a new MetadataCollectorImpl, which opens its
 * connection in its constructor, so a ResourceConnectionException surfaces from this call.
 */
package com.pb.spectrum.discovery.metadatacollector.collector;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;

public class MetadataCollectorFactory {
    public static MetadataCollector createCollector(ResourceConnectionProvider resourceConnectionProvider,
            String connectionName, String sourceType) throws ResourceConnectionException {
        return new MetadataCollectorImpl(resourceConnectionProvider, connectionName, sourceType);
    }
}
