/*
 * Supplies the names of a database's system schemas.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import java.util.List;

public interface DataBaseSystemSchemaProvider {
    public List<String> getSystemSchemas();
}
