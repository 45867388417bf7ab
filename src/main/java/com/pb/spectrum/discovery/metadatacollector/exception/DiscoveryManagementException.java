/*
 * A single checked exception for discovery failures; it can carry a message and an underlying
 * cause.
 */
package com.pb.spectrum.discovery.metadatacollector.exception;

/**
 * Raised when discovering, storing or removing discovered metadata fails.
 */
public class DiscoveryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiscoveryManagementException() {
        super();
    }

    public DiscoveryManagementException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace survives when a lower-level failure is wrapped.
     */
    public DiscoveryManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
