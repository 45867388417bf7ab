/*
 * Returns a new mutable list holding one fixed schema name on each call, so callers may change it
 * without affecting other callers.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import java.util.ArrayList;
import java.util.List;

public class PostgresDataBaseSystemSchemaProvider implements DataBaseSystemSchemaProvider {

    @Override
    public List<String> getSystemSchemas() {
        List<String> systemSchemas = new ArrayList<>();
        systemSchemas.add("pg_catalog");
        return systemSchemas;
    }

}
