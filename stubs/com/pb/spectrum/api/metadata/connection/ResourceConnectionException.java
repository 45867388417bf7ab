// Stand-in for the platform's connection error (stubs/).
package com.pb.spectrum.api.metadata.connection;

import javax.resource.ResourceException;

/**
 * Raised when a source connection cannot be opened or read.
 */
public class ResourceConnectionException extends ResourceException {

    private static final long serialVersionUID = 1L;

    public ResourceConnectionException(String message) {
        super(message);
    }

    public ResourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
