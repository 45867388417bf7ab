/*
 * Returns a new mutable list of thirteen fixed upper-case schema names on each call, so one
 * caller's changes never reach another. The names are literal strings, so any matching against
 * them depends on their exact spelling and case.
 */
package com.pb.spectrum.discovery.metadatacollector.discovermetadata;

import java.util.ArrayList;
import java.util.List;

public class OracleDataBaseSystemSchemaProvider implements DataBaseSystemSchemaProvider {

    @Override
    public List<String> getSystemSchemas() {
        List<String> systemSchemas = new ArrayList<>();
        systemSchemas.add("CTXSYS");
        systemSchemas.add("DBSNMP");
        systemSchemas.add("MDDATA");
        systemSchemas.add("MDSYS");
        systemSchemas.add("DMSYS");
        systemSchemas.add("OLAPSYS");
        systemSchemas.add("ORDPLUGINS");
        systemSchemas.add("ORDSYS");
        systemSchemas.add("OUTLN");
        systemSchemas.add("SI_INFORMTN_SCHEMA");
        systemSchemas.add("SYSMAN");
        systemSchemas.add("SYS");
        systemSchemas.add("SYSTEM");

        return systemSchemas;
    }

}
