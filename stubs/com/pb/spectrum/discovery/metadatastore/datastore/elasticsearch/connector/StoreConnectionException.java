// Stand-in for the metadata store's error (stubs/).
package com.pb.spectrum.discovery.metadatastore.datastore.elasticsearch.connector;

/**
 * Raised when a store request fails; the error code tells why.
 */
public class StoreConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Reasons a store request fails. */
    public enum ERROR_CODE {
        IndexNotFoundException(1), DocumentNotFoundException(2), InvalidRequestException(3);

        private final int errorCode;

        ERROR_CODE(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final int errorCode;

    public StoreConnectionException(ERROR_CODE errorCode, String message) {
        super(message);
        this.errorCode = errorCode.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
