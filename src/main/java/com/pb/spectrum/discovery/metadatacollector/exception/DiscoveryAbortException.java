package com.pb.spectrum.discovery.metadatacollector.exception;

/**
 * Raised when the discovery of a connection has been cancelled; carries the abort status read
 * from the connection entity.
 */
public class DiscoveryAbortException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message, so callers can branch on the abort status without parsing text.
     */
    private final String status;

    public DiscoveryAbortException(String status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * Returns the abort status, DiscoveryAbortInProgress or DiscoveryAbortComplete.
     */
    public String getStatus() {
        return status;
    }
}
