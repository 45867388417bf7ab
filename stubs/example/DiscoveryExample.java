// The example (stubs/): it plays the platform's part, starting a discovery of the connection named
// on the command line and printing the status and reason it ends with.
package example;

import com.pb.spectrum.discovery.common.configuration.ConnectionProperty;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;
import com.pb.spectrum.discovery.metadatacollector.runtime.DiscoverMetadataManagerImpl;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Usage: DiscoveryExample CONNECTION [SOURCE_TYPE], with the settings connection.CONNECTION.url,
 * .user and .password given as system properties; the source type defaults to Postgres.
 */
public class DiscoveryExample {

    public static void main(String[] args) throws Exception {
        String connectionName = args[0];
        String sourceType = args.length > 1 ? args[1] : "Postgres";
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("platform-context.xml",
                "metadatacollector-context.xml")) {
            DiscoverMetadataManagerImpl manager = context.getBean(DiscoverMetadataManagerImpl.class);
            manager.startDiscovering(connectionName, sourceType, true,
                    context.getBean(MetadataDiscoveryLicenseManagerProvider.class));

            String index = context.getBean(EntityOperation.class).getConnectionIndex(connectionName);
            Entity connection = context.getBean(StoreIndexQueryManagerImpl.class).executeQueryById(index,
                    connectionName, Entity.class);
            System.out.println("Discovery status: " + manager.getDiscoveryStatus(connectionName));
            System.out.println("Reason: "
                    + ((ConnectionProperty) connection.getProperties()).getDiscoveryProcessStatus().getErrorReason());
        }
    }
}
