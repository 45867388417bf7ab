// Stand-in for the profiling engine's run record (stubs/).
package com.pb.spectrum.profiling.api;

/**
 * A profiling run: its ids and status.
 */
public class ProfileRunMetadata {

    /** Status of a run. */
    public enum ProfileRunStatus {
        Created, Running, Succeeded, Failed, Cancelled
    }

    private final long profileRunId;
    private final long profileConfigurationId;
    private volatile ProfileRunStatus profileRunStatus = ProfileRunStatus.Created;

    public ProfileRunMetadata(long profileRunId, long profileConfigurationId) {
        this.profileRunId = profileRunId;
        this.profileConfigurationId = profileConfigurationId;
    }

    public long getProfileRunId() {
        return profileRunId;
    }

    public long getProfileConfigurationId() {
        return profileConfigurationId;
    }

    public ProfileRunStatus getProfileRunStatus() {
        return profileRunStatus;
    }

    public void setProfileRunStatus(ProfileRunStatus profileRunStatus) {
        this.profileRunStatus = profileRunStatus;
    }
}
