/*
 * Fallback provider for unmatched sources; it returns null rather than an empty list, so callers
 * must handle null.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import java.util.List;

public class DefaultDataBaseSystemSchemaProvider implements DataBaseSystemSchemaProvider {

    @Override
    public List<String> getSystemSchemas() {
        return null;
    }

}
