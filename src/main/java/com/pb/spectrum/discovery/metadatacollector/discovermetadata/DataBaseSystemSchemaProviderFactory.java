/*
 * Picks the schema provider for a source type by exact, case-sensitive match on three names; any
 * other value falls back to the default provider.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

public class DataBaseSystemSchemaProviderFactory {
    public DataBaseSystemSchemaProvider getProvider(String source) {

        // A null source throws NullPointerException here.
        if (source.equals("Oracle")) {
            return new OracleDataBaseSystemSchemaProvider();
        }

        if (source.equals("Postgres")) {
            return new PostgresDataBaseSystemSchemaProvider();
        }

        if (source.equals("MSSQLServer")) {
            return new MSSQLDataBaseSystemSchemaProvider();
        }
        
        //-- for generic providers
        return new DefaultDataBaseSystemSchemaProvider();

    }
}
