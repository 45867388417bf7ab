// Stand-in for the platform's profiling engine (stubs/): semantic analysis runs one at a time on a
// background thread. A run reads up to MAX_VALUES values of each column over the connection
// settings connection.NAME.url/.user/.password, scores each semantic type as the share of values
// that match its pattern, and reports back with a ProfilingTaskEvent.
package com.pb.spectrum.profiling.engine;

import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.ProfileRunMetadata;
import com.pb.spectrum.profiling.api.ProfileRunMetadata.ProfileRunStatus;
import com.pb.spectrum.profiling.api.ProfileRunMetadataProvider;
import com.pb.spectrum.profiling.api.ProfilingTaskEvent;
import com.pb.spectrum.profiling.api.ProfilingTaskProvider;
import com.pb.spectrum.profiling.api.ProfilingTaskType;
import com.pb.spectrum.profiling.api.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Semantic analysis of table columns. Each task is its own configuration with a single run, so
 * its configuration id is its run id.
 */
public class ProfilingEngine implements ProfilingTaskProvider, ProfileRunMetadataProvider {

    private static final int MAX_VALUES = 300;

    private static final Map<String, Pattern> SEMANTIC_TYPES = Map.of(
            "Email", Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}"),
            "Phone", Pattern.compile("\\+?[0-9][0-9 ().-]{5,}[0-9]"),
            "PostalCode", Pattern.compile("[0-9]{5}(-[0-9]{4})?|[A-Z][0-9][A-Z] ?[0-9][A-Z][0-9]"));

    private final AtomicLong lastRunId = new AtomicLong();
    private final Map<Long, Run> runs = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "profiling-engine");
        thread.setDaemon(true);
        return thread;
    });
    private ProductEventManager productEventManager;

    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    @Override
    public long createTask(DataSourceInfo dataSourceInfo, List<Table> tables, ProfilingTaskType taskType) {
        long runId = lastRunId.incrementAndGet();
        runs.put(runId, new Run(dataSourceInfo, tables, new ProfileRunMetadata(runId, runId)));
        return runId;
    }

    @Override
    public void runTask(long runId) {
        Run run = runs.get(runId);
        run.metadata.setProfileRunStatus(ProfileRunStatus.Running);
        executor.execute(() -> run(runId, run));
    }

    @Override
    public void cancelTask(long runId) {
        Run run = runs.get(runId);
        if (run != null) {
            run.cancelled = true;
        }
    }

    @Override
    public ProfileRunMetadata getProfileRunMetadata(String connectionName, String tableName) {
        return runs.values().stream()
                .filter(run -> run.dataSourceInfo.getConnectionName().equals(connectionName)
                        && run.tables.stream().anyMatch(table -> table.getName().equals(tableName)))
                .map(run -> run.metadata)
                .max(Comparator.comparingLong(ProfileRunMetadata::getProfileRunId))
                .orElse(null);
    }

    private void run(long runId, Run run) {
        Map<String, Map<String, Map<String, Map<String, Float>>>> results = new HashMap<>();
        String status = "success";
        String description = "";
        String settings = "connection." + run.dataSourceInfo.getConnectionName() + ".";
        try (Connection connection = DriverManager.getConnection(System.getProperty(settings + "url"),
                System.getProperty(settings + "user"), System.getProperty(settings + "password"))) {
            String quote = connection.getMetaData().getIdentifierQuoteString();
            for (Table table : run.tables) {
                Map<String, Map<String, Float>> columns = new HashMap<>();
                for (Field column : table.getColumns()) {
                    columns.put(column.getName(), score(readValues(connection, quote, table, column, run)));
                }
                results.put(table.getName(), Map.of(ProfilingTaskType.SemanticAnalysis.name(), columns));
            }
            run.metadata.setProfileRunStatus(ProfileRunStatus.Succeeded);
        } catch (SQLException e) {
            status = "failed";
            description = e.getMessage();
            run.metadata.setProfileRunStatus(ProfileRunStatus.Failed);
        }
        if (run.cancelled) {
            status = "cancelled";
            description = "The run was cancelled.";
            run.metadata.setProfileRunStatus(ProfileRunStatus.Cancelled);
        }
        productEventManager.fireEvent(new ProfilingTaskEvent(runId, status, description, results));
    }

    private static List<String> readValues(Connection connection, String quote, Table table, Field column, Run run)
            throws SQLException {
        Object schema = table.getTableProperties() == null ? null : table.getTableProperties().get("SCHEMA");
        String from = (schema == null ? "" : quote(quote, schema.toString()) + ".") + quote(quote, table.getName());
        List<String> values = new ArrayList<>();
        try (Statement statement = connection.createStatement()) {
            statement.setMaxRows(MAX_VALUES);
            try (ResultSet rows = statement.executeQuery("SELECT " + quote(quote, column.getName()) + " FROM " + from)) {
                while (!run.cancelled && rows.next()) {
                    String value = rows.getString(1);
                    if (value != null) {
                        values.add(value.trim());
                    }
                }
            }
        }
        return values;
    }

    private static Map<String, Float> score(List<String> values) {
        Map<String, Float> scores = new HashMap<>();
        SEMANTIC_TYPES.forEach((type, pattern) -> {
            long matching = values.stream().filter(value -> pattern.matcher(value).matches()).count();
            if (matching > 0) {
                scores.put(type, (float) matching / values.size());
            }
        });
        return scores;
    }

    private static String quote(String quote, String identifier) {
        return quote + identifier.replace(quote, quote + quote) + quote;
    }

    /** A created task and its run. */
    private static class Run {
        private final DataSourceInfo dataSourceInfo;
        private final List<Table> tables;
        private final ProfileRunMetadata metadata;
        private volatile boolean cancelled;

        Run(DataSourceInfo dataSourceInfo, List<Table> tables, ProfileRunMetadata metadata) {
            this.dataSourceInfo = dataSourceInfo;
            this.tables = tables;
            this.metadata = metadata;
        }
    }
}
