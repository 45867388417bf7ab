// Stand-in for the profiling engine's result event (stubs/).
package com.pb.spectrum.profiling.api;

import java.io.Serializable;
import java.util.Map;

/**
 * Reports the end of a profiling run: its status ("success" or another), a description, and the
 * results keyed by table, task type, column and semantic type to probability.
 */
public class ProfilingTaskEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long dataAnalysisRunId;
    private final String status;
    private final String description;
    private final Map<String, Map<String, Map<String, Map<String, Float>>>> dataAnalysis;

    public ProfilingTaskEvent(long dataAnalysisRunId, String status, String description,
            Map<String, Map<String, Map<String, Map<String, Float>>>> dataAnalysis) {
        this.dataAnalysisRunId = dataAnalysisRunId;
        this.status = status;
        this.description = description;
        this.dataAnalysis = dataAnalysis;
    }

    public long getDataAnalysisRunId() {
        return dataAnalysisRunId;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Map<String, Map<String, Map<String, Float>>>> getDataAnalysis() {
        return dataAnalysis;
    }
}
