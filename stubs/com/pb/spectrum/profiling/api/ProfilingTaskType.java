// Stand-in for the profiling engine's task types (stubs/).
package com.pb.spectrum.profiling.api;

/**
 * Kind of profiling task.
 */
public enum ProfilingTaskType {
    SemanticAnalysis
}
