// Stand-in for the platform's licence error (stubs/).
package com.g1.dcg.license;

/**
 * Raised when a product or connector is not licensed.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
