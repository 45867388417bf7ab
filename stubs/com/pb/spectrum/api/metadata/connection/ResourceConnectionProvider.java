// Stand-in for the platform's connection layer (stubs/): it opens JDBC connections from the
// settings connection.NAME.url, connection.NAME.user and connection.NAME.password.
package com.pb.spectrum.api.metadata.connection;

import com.pb.spectrum.api.metadata.connection.metadataconnection.MetaDataConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the sources by connection name.
 */
public class ResourceConnectionProvider {

    /**
     * Opens a metadata connection to the named source.
     *
     * @param sourceType     type of the source; the JDBC URL of the settings picks the driver
     * @param connectionName name of the connection in the settings
     * @param settings       settings to read, or null for the system properties
     * @return a MetaDataConnection
     * @throws ResourceConnectionException when the connection has no settings or cannot be opened
     */
    public Object createConnection(String sourceType, String connectionName, Properties settings)
            throws ResourceConnectionException {
        Properties properties = settings != null ? settings : System.getProperties();
        String prefix = "connection." + connectionName + ".";
        String url = properties.getProperty(prefix + "url");
        if (url == null) {
            throw new ResourceConnectionException(String.format("No settings for the connection %s.", connectionName));
        }
        try {
            return new MetaDataConnection(DriverManager.getConnection(url, properties.getProperty(prefix + "user"),
                    properties.getProperty(prefix + "password")));
        } catch (SQLException e) {
            throw new ResourceConnectionException(e.getMessage(), e);
        }
    }
}
