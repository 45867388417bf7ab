/*
 * Checks the system schema list that the factory's provider returns for each source type. Postgres
 * gives one schema, MSSQLServer gives two, and Oracle gives thirteen ending in SYS and SYSTEM.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DataBaseSystemSchemaProviderFactoryTest {

    private final DataBaseSystemSchemaProviderFactory factory = new DataBaseSystemSchemaProviderFactory();

    @Test
    void givesTheSystemSchemasOfEachSource() {
        assertEquals(List.of("pg_catalog"), factory.getProvider("Postgres").getSystemSchemas());
        assertEquals(List.of("INFORMATION_SCHEMA", "sys"), factory.getProvider("MSSQLServer").getSystemSchemas());
        List<String> oracle = factory.getProvider("Oracle").getSystemSchemas();
        assertEquals(13, oracle.size());
        assertEquals(List.of("SYS", "SYSTEM"), oracle.subList(11, 13));
    }

    @Test
    void otherSourcesAndOtherCasesHaveNone() {
        // The type name is matched case-sensitively. An unknown name still yields a provider, so
        // no exception is thrown, but its list is null.
        assertNull(factory.getProvider("oracle").getSystemSchemas());
        assertNull(factory.getProvider("H2").getSystemSchemas());
    }
}
