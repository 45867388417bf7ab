/*
 * Returns a new mutable list of two fixed schema names on each call, so callers may change it
 * without affecting other callers.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import java.util.ArrayList;
import java.util.List;

public class MSSQLDataBaseSystemSchemaProvider implements DataBaseSystemSchemaProvider {

    @Override
    public List<String> getSystemSchemas() {

        List<String> systemSchemas = new ArrayList<>();
        systemSchemas.add("INFORMATION_SCHEMA");
        systemSchemas.add("sys");
        return systemSchemas;
    }

}
