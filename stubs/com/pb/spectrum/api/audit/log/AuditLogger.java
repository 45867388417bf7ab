// Stand-in for the platform's audit logger (stubs/): only its levels are used.
package com.pb.spectrum.api.audit.log;

/**
 * The audit log.
 */
public interface AuditLogger {

    /** Level of an audit entry. */
    enum Level {
        INFO, ERROR
    }
}
