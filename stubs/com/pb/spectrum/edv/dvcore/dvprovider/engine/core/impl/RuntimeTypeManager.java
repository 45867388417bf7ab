// Stand-in for the platform's type manager (stubs/).
package com.pb.spectrum.edv.dvcore.dvprovider.engine.core.impl;

/**
 * Maps a column's runtime type, a java.sql.JDBCType name, to the platform's type name.
 */
public class RuntimeTypeManager {

    /**
     * Returns "string", "integer", "long", "double", "decimal", "date", "datetime", "time",
     * "boolean" or "bytes"; a type with no better match is read as "string".
     */
    public String getSpectrumTypeForRuntimeType(String runtimeType) {
        switch (runtimeType) {
            case "TINYINT": case "SMALLINT": case "INTEGER":
                return "integer";
            case "BIGINT":
                return "long";
            case "REAL": case "FLOAT": case "DOUBLE":
                return "double";
            case "NUMERIC": case "DECIMAL":
                return "decimal";
            case "DATE":
                return "date";
            case "TIMESTAMP": case "TIMESTAMP_WITH_TIMEZONE":
                return "datetime";
            case "TIME": case "TIME_WITH_TIMEZONE":
                return "time";
            case "BIT": case "BOOLEAN":
                return "boolean";
            case "BINARY": case "VARBINARY": case "LONGVARBINARY": case "BLOB":
                return "bytes";
            default:
                return "string";
        }
    }
}
