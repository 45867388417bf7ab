package com.pb.spectrum.discovery.common.configuration;

/**
 * The profiling run of a table as the module reports it: run status, run id and configuration id.
 */
public class ProfileResultMetadata {
    /**
     * Null until set. It holds the run status text as the profiling engine reports it.
     */
    private String profileRunStatus;
    /**
     * These are primitive longs, so an unset run id or configuration id reads as zero rather than
     * null.
     */
    private long profileRunId;
    private long profileConfigurationId;

    public String getProfileRunStatus() {
        return profileRunStatus;
    }

    public void setProfileRunStatus(String profileRunStatus) {
        this.profileRunStatus = profileRunStatus;
    }

    public long getProfileRunId() {
        return profileRunId;
    }

    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }

    public long getProfileConfigurationId() {
        return profileConfigurationId;
    }

    public void setProfileConfigurationId(long profileConfigurationId) {
        this.profileConfigurationId = profileConfigurationId;
    }
}
