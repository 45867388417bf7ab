package com.pb.spectrum.discovery.common.configuration;

/**
 * Properties of a connection entity: the overall discovery status and the status of each step.
 */
public class ConnectionProperty extends EntityProperty {
    private Status overallDiscoveryStatus = new Status();
    private Status discoveryProcessStatus = new Status();
    private Status semanticAnalysisProcessStatus = new Status();

    public Status getOverallDiscoveryStatus() {
        return overallDiscoveryStatus;
    }

    public Status getDiscoveryProcessStatus() {
        return discoveryProcessStatus;
    }

    public Status getSemanticAnalysisProcessStatus() {
        return semanticAnalysisProcessStatus;
    }

    /**
     * Sets the current overall discovery status.
     */
    public void setMainDiscoveryStatus(String status) {
        // The field is written directly because Status has no setters. The error reason is left as
        // it was.
        overallDiscoveryStatus.currentStatus = status;
    }

    /**
     * A status with the reason of its last error; both start empty.
     */
    public static class Status {
        /**
         * Empty strings rather than null, so a status read before any update can be compared and
         * printed without null checks.
         */
        private String currentStatus = "";
        private String errorReason = "";

        public String getCurrentStatus() {
            return currentStatus;
        }

        public String getErrorReason() {
            return errorReason;
        }
    }
}
