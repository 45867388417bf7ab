package com.pb.spectrum.discovery.metadatacollector.discovermetadata.semantic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Bounds the number of semantic analysis runs in progress and keeps the connection name of each
 * run it has let through, by run id.
 */
public class SemanticAnalysisTaskSemaphore extends Semaphore {

    private static final long serialVersionUID = 1L;

    /** Runs in progress at the most. */
    private static final int MAX_RUNNING_TASKS = 10;

    /**
     * ConcurrentHashMap, so it can be read and changed from several threads. It rejects null keys
     * and null values.
     */
    private final Map<Long, String> semanticJobIdMap = new ConcurrentHashMap<>();

    public SemanticAnalysisTaskSemaphore() {
        super(MAX_RUNNING_TASKS);
    }

    /**
     * Returns the connection names of the started runs by run id.
     */
    public Map<Long, String> getSemanticJobIdMap() {
        return semanticJobIdMap;
    }
}
