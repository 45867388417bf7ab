// Stand-in for the platform's audit annotation (stubs/). The platform writes the audit entries
// from it; nothing here does.
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are written to the audit log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    String module();

    AuditLogger.Level level();

    String event();

    boolean exceptionConvertsToError();

    String objectId();

    String objectType();

    String message();
}
