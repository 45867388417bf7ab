/*
 * Test base that starts the module's Spring contexts fresh for each test, creates in-memory H2
 * sources, and drives discovery by calling DiscoverMetadataManagerImpl's private steps through
 * reflection. A test builds a source with source, shopSource or slowSource. It then calls
 * discover, or calls discoverMetadata followed by completeMetadataDiscovery, and reads the results
 * back with entity and semanticJobs. The context and beans belong to one test, while the source
 * counter, the H2 databases and the connection system properties last for the whole JVM.
 */
package com.pb.spectrum.discovery.metadatacollector;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.discovery.common.configuration.Entity;
import com.pb.spectrum.discovery.common.configuration.SemanticJobDetailEntity;
import com.pb.spectrum.discovery.common.constants.Constant;
import com.pb.spectrum.discovery.metadatacollector.collector.MetadataCollector;
import com.pb.spectrum.discovery.metadatacollector.collector.MetadataCollectorFactory;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.DataBaseSystemSchemaProviderFactory;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.MetadataDiscoveryManager;
import com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic.SemanticAnalysisManager;
import com.pb.spectrum.discovery.metadatacollector.runtime.DiscoverMetadataManagerImpl;
import com.pb.spectrum.discovery.metadatacollector.utility.EntityOperation;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StoreIndexQueryManagerImpl;
import com.pb.spectrum.discovery.metadatastore.managers.storemanager.StorePersistenceManager;
import com.pb.spectrum.edv.dvcore.dvprovider.engine.core.impl.RuntimeTypeManager;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The module wired as the platform loads it, H2 sources set through the connection settings, and
 * discovery run behind the licence check the way startDiscovering runs it.
 */
public abstract class DiscoveryTestSupport {

    /** Source type whose system schemas are INFORMATION_SCHEMA and sys. */
    protected static final String SOURCE_TYPE = "MSSQLServer";
    /**
     * Id deleted from the connection's index before every metadata run, so each run starts with no
     * stored entity under it.
     */
    protected static final String PK_FK_ENTITY_ID = "8881bfaf-3bb6-4f50-be67-fc3ea55e663e";
    /**
     * Static and shared by every test, so names never repeat in one JVM: the first source is src1,
     * the next src2.
     */
    private static final AtomicInteger SOURCES = new AtomicInteger();
    /**
     * Reads private fields directly and ignores getters, because many properties, such as
     * ColumnProperty.nativeType, have only a setter and would otherwise be left out of the JSON.
     */
    private static final ObjectMapper FIELDS = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    protected ClassPathXmlApplicationContext context;
    protected DiscoverMetadataManagerImpl manager;
    protected EntityOperation entityOperation;
    protected StorePersistenceManager<Entity> storePersistenceManager;
    protected StoreIndexQueryManagerImpl<Entity> storeIndexQueryManager;

    /**
     * A new context per test gives each test its own beans; the unchecked warning comes from
     * getting generic beans by their raw class.
     */
    @BeforeEach
    @SuppressWarnings("unchecked")
    void startModule() {
        context = new ClassPathXmlApplicationContext("platform-context.xml", "metadatacollector-context.xml");
        manager = context.getBean(DiscoverMetadataManagerImpl.class);
        entityOperation = context.getBean(EntityOperation.class);
        storePersistenceManager = context.getBean(StorePersistenceManager.class);
        storeIndexQueryManager = context.getBean(StoreIndexQueryManagerImpl.class);
    }

    @AfterEach
    void stopModule() {
        // Closing releases the beans, but the H2 databases and system properties stay for later
        // tests.
        context.close();
    }

    /**
     * Creates an H2 source with its connection settings and runs the statements on it; returns the
     * connection name.
     */
    protected static String source(String... statements) throws Exception {
        String name = "src" + SOURCES.incrementAndGet();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after execute closes its
        // connection, so discovery still finds the tables later.
        String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        // Must be set before execute, which reads the URL back from this property.
        System.setProperty("connection." + name + ".url", url);
        execute(name, statements);
        return name;
    }

    protected static void execute(String connectionName, String... statements) throws Exception {
        // For a name that source never registered, the property is null and DriverManager fails
        // with an SQLException.
        try (Connection connection = DriverManager.getConnection(System.getProperty("connection." + connectionName + ".url"));
                Statement statement = connection.createStatement()) {
            // Statements run in order and stop at the first failure; those already run stay
            // applied.
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** Customers and orders joined by a foreign key, a view, and a table in the system schema sys. */
    protected static String shopSource() throws Exception {
        // The schema "sys" is quoted so H2 keeps it lower case instead of upper-casing it, which
        // makes it match the system schema named for SOURCE_TYPE.
        return source("CREATE TABLE CUSTOMERS (ID INT PRIMARY KEY, EMAIL VARCHAR(100), AGE INT)",
                "INSERT INTO CUSTOMERS VALUES (1, 'ann@example.com', 30), (2, 'bob@example.org', 41)",
                "CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER_ID INT, TOTAL DECIMAL(10, 2),"
                        + " CONSTRAINT FK_ORDERS_CUSTOMER FOREIGN KEY (CUSTOMER_ID) REFERENCES CUSTOMERS (ID))",
                "CREATE VIEW CUSTOMER_EMAILS AS SELECT ID, EMAIL FROM CUSTOMERS",
                "CREATE SCHEMA \"sys\"", "CREATE TABLE \"sys\".SETTINGS (NAME VARCHAR(20))");
    }

    /** A source whose view takes about two seconds to read, so its semantic run is still going. */
    protected static String slowSource() throws Exception {
        // SLOW_DOWN sleeps 200 ms and returns nothing, so the condition is true for every row: 10
        // rows × 200 ms gives about 2 s per full read.
        return source("CREATE ALIAS SLOW_DOWN FOR \"java.lang.Thread.sleep(long)\"",
                "CREATE TABLE CONTACTS (ID INT PRIMARY KEY, EMAIL VARCHAR(100))",
                "INSERT INTO CONTACTS SELECT X, 'user' || X || '@example.com' FROM SYSTEM_RANGE(1, 10)",
                "CREATE VIEW SLOW_CONTACTS AS SELECT EMAIL FROM CONTACTS WHERE SLOW_DOWN(200) IS NULL");
    }

    /**
     * Runs startDiscovering's steps behind its licence check up to the end of metadata discovery:
     * index, version, connection entity, start of the run, then a first discovery or a
     * re-discovery. Returns the index.
     */
    protected String discoverMetadata(String connectionName, boolean firstDiscoveryRun) throws Exception {
        String index = (String) invoke("createIndexName", new Class<?>[] {String.class}, connectionName);
        // invoke returns a boxed Long, and the cast unboxes it.
        long version = (long) invoke("setConnectionEntityVersion", new Class<?>[] {String.class, String.class},
                index, connectionName);
        storePersistenceManager.delete(index, List.of(PK_FK_ENTITY_ID));
        entityOperation.getConnectionEntity(index, connectionName, SOURCE_TYPE, true, false);
        // Map.of rejects null values, so the creation time is always a real Date.
        entityOperation.updateConnectionEntity(index, connectionName,
                Constant.CONNECTION_UPDATE_FIELDS.DiscoveryOverallStatus,
                Map.of(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.CreateDateTime.toString(), new Date()));
        MetadataCollector collector = MetadataCollectorFactory.createCollector(
                context.getBean(ResourceConnectionProvider.class), connectionName, SOURCE_TYPE);
        // Gets the same store and query beans as the module, plus the version just set for this
        // run.
        MetadataDiscoveryManager discovery = new MetadataDiscoveryManager(collector,
                context.getBean(RuntimeTypeManager.class), index, connectionName, SOURCE_TYPE, version,
                storePersistenceManager, storeIndexQueryManager, entityOperation,
                context.getBean(SemanticAnalysisManager.class));
        // Set separately because the constructor does not take the factory.
        discovery.setDataBaseSystemSchemaProviderFactory(context.getBean(DataBaseSystemSchemaProviderFactory.class));
        try {
            // true runs a first discovery and false a re-discovery.
            if (firstDiscoveryRun) {
                discovery.discoverMetadata();
            } else {
                discovery.reDiscoverMetadata();
            }
        } finally {
            // Closes the collector's source connection even when discovery throws; the exception
            // still propagates to the test.
            collector.closeConnection();
        }
        return index;
    }

    /** Runs the rest of startDiscovering after a successful metadata discovery. */
    protected void completeMetadataDiscovery(String index, String connectionName) throws Exception {
        // The enum's toString is its name, so the stored value is DiscoveryComplete.
        entityOperation.updateConnectionEntity(index, connectionName,
                Constant.CONNECTION_UPDATE_FIELDS.MetadataDiscoveryStatus,
                Map.of(Constant.DISCOVERY_PROCESS_STATUS_FIELDS.DiscoveryProcessStatus.toString(),
                        Constant.DISCOVERY_PROCESS_STATUS.DiscoveryComplete.toString()));
        // AssetCount is updated with no values map, so null is passed.
        entityOperation.updateConnectionEntity(index, connectionName, Constant.CONNECTION_UPDATE_FIELDS.AssetCount, null);
        entityOperation.resetDiscoveryProgressCount(index, connectionName);
        // Runs last, after the status, asset count and progress updates above.
        invoke("updatePkTablesWithRelatedTables", new Class<?>[] {String.class}, index);
    }

    /** A whole discovery behind the licence check, waited for until it is complete. */
    protected String discover(String connectionName) throws Exception {
        // Has to run first, because completeMetadataDiscovery needs the index it returns.
        String index = discoverMetadata(connectionName, true);
        completeMetadataDiscovery(index, connectionName);
        // Polls for up to 20 s, since the status reaches DiscoveryComplete only later, outside
        // this thread.
        await(() -> "DiscoveryComplete".equals(manager.getDiscoveryStatus(connectionName)));
        return index;
    }

    /** The semantic job records of the connection. */
    protected List<Entity> semanticJobs(String connectionName) {
        // Wraps checked exceptions so the method can be used inside a BooleanSupplier passed to
        // await, which cannot throw them.
        try {
            return storeIndexQueryManager.executeQuery("discovery_searchquery_index", "connectionName", connectionName,
                    SemanticJobDetailEntity.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored entity as JSON, field by field. */
    protected JsonNode entity(String index, String id) throws Exception {
        return FIELDS.valueToTree(storeIndexQueryManager.executeQueryById(index, id, Entity.class));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // Checks the condition every 50 ms, about 400 times at most before the 20 s deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that turns true just at the deadline
        // still passes.
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    private Object invoke(String method, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds private methods declared on this class itself, not inherited
        // ones; setAccessible lets them be called.
        Method declared = DiscoverMetadataManagerImpl.class.getDeclaredMethod(method, types);
        declared.setAccessible(true);
        // An exception thrown inside the called method arrives wrapped in an
        // InvocationTargetException.
        return declared.invoke(manager, args);
    }
}
