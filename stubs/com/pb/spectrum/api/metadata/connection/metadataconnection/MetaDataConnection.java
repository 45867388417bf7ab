// Stand-in for the platform's metadata connection (stubs/): it reads tables, views, columns and
// keys through JDBC. It holds no licensed connector.
package com.pb.spectrum.api.metadata.connection.metadataconnection;

import com.g1.dcg.license.License;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.metadata.model.EntityItemColumnMetadata;
import com.pb.spectrum.api.metadata.model.EntityItemColumnMetadata.NullType;
import com.pb.spectrum.api.metadata.model.EntityItemMetadata;
import com.pb.spectrum.api.metadata.model.ForeignKeyMetadata;
import com.pb.spectrum.api.metadata.model.RecordKeyMetadata;
import com.pb.spectrum.api.metadata.model.entity.EntityItem;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.resource.ResourceException;

/**
 * Schema of a source read over one JDBC connection.
 */
public class MetaDataConnection {

    private final Connection connection;

    public MetaDataConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns the tables and views, each with its SCHEMA and its JDBC table TYPE ("BASE TABLE" is
     * given as "TABLE").
     */
    public List<EntityInfo> getEntitySchema() throws ResourceConnectionException {
        List<EntityInfo> entities = new ArrayList<>();
        try (ResultSet tables = connection.getMetaData().getTables(null, null, "%",
                new String[] {"TABLE", "BASE TABLE", "VIEW"})) {
            while (tables.next()) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("SCHEMA", tables.getString("TABLE_SCHEM"));
                properties.put("TYPE", tables.getString("TABLE_TYPE").replace("BASE TABLE", "TABLE"));
                entities.add(new EntityInfo(tables.getString("TABLE_NAME"), properties));
            }
        } catch (SQLException e) {
            throw new ResourceConnectionException(e.getMessage(), e);
        }
        return entities;
    }

    /**
     * Returns the columns, primary key and foreign keys of each entity.
     */
    public Map<EntityInfo, EntityItem> getEntityMetadata(List<EntityInfo> entities) throws ResourceConnectionException {
        Map<EntityInfo, EntityItem> metadata = new LinkedHashMap<>();
        try {
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            String quote = databaseMetaData.getIdentifierQuoteString();
            for (EntityInfo entity : entities) {
                String schema = (String) entity.getEntityProperties().get("SCHEMA");
                String table = entity.getEntityName();
                EntityItemMetadata item = new EntityItemMetadata(quote(quote, schema, table));
                try (Statement statement = connection.createStatement();
                        ResultSet rows = statement.executeQuery("SELECT * FROM " + item.getNameInSource() + " WHERE 1 = 0")) {
                    ResultSetMetaData columns = rows.getMetaData();
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        item.getEntityColumns().add(new EntityItemColumnMetadata(columns.getColumnName(i),
                                columns.getColumnTypeName(i), runtimeType(columns.getColumnType(i)),
                                NullType.values()[columns.isNullable(i)], columns.isWritable(i),
                                columns.isSearchable(i), columns.isAutoIncrement(i), columns.isCurrency(i)));
                    }
                }
                try (ResultSet keys = databaseMetaData.getPrimaryKeys(null, schema, table)) {
                    Map<Integer, String> keyColumns = new TreeMap<>();
                    while (keys.next()) {
                        item.setPrimaryKey(new RecordKeyMetadata(keys.getString("PK_NAME"), "PRIMARY"));
                        keyColumns.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
                    }
                    if (item.getPrimaryKey() != null) {
                        item.getPrimaryKey().getColumnNames().addAll(keyColumns.values());
                    }
                }
                try (ResultSet keys = databaseMetaData.getImportedKeys(null, schema, table)) {
                    Map<String, ForeignKeyMetadata> foreignKeys = new LinkedHashMap<>();
                    while (keys.next()) {
                        String referenceTableName = quote(quote, keys.getString("PKTABLE_SCHEM"), keys.getString("PKTABLE_NAME"));
                        ForeignKeyMetadata foreignKey = foreignKeys.computeIfAbsent(keys.getString("FK_NAME"),
                                name -> new ForeignKeyMetadata(name, referenceTableName));
                        foreignKey.getColumnNames().add(keys.getString("FKCOLUMN_NAME"));
                        foreignKey.getReferenceColumns().add(keys.getString("PKCOLUMN_NAME"));
                    }
                    item.getForeignKeys().addAll(foreignKeys.values());
                }
                metadata.put(entity, item);
            }
        } catch (SQLException e) {
            throw new ResourceConnectionException(e.getMessage(), e);
        }
        return metadata;
    }

    /**
     * Always false: connectors are licensed by the platform, and this stand-in has none.
     */
    public boolean isLicensed(License license) {
        return false;
    }

    public void close() throws ResourceException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new ResourceException(e.getMessage(), e);
        }
    }

    private static String quote(String quote, String schema, String table) {
        String quotedTable = quote + table.replace(quote, quote + quote) + quote;
        return schema == null ? quotedTable : quote + schema.replace(quote, quote + quote) + quote + "." + quotedTable;
    }

    private static String runtimeType(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }
}
