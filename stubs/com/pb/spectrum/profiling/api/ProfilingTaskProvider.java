// Stand-in for the profiling engine's task interface (stubs/).
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.api.metadata.datasourceinfo.DataSourceInfo;

import java.util.List;

/**
 * Creates, runs and cancels profiling tasks; each run reports back with a ProfilingTaskEvent.
 */
public interface ProfilingTaskProvider {

    /**
     * Creates a task over the tables of the source and returns its run id.
     */
    long createTask(DataSourceInfo dataSourceInfo, List<Table> tables, ProfilingTaskType taskType);

    /**
     * Starts the run in the background.
     */
    void runTask(long runId);

    /**
     * Cancels the run; it still reports back, with a status other than "success".
     */
    void cancelTask(long runId);
}
