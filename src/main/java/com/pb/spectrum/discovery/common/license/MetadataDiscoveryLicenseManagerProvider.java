package com.pb.spectrum.discovery.common.license;

import com.g1.dcg.license.License;

/**
 * Gives the licence that discovery checks the source's connector against.
 */
public interface MetadataDiscoveryLicenseManagerProvider {

    /**
     * Returns the licence of the given product, or null when there is none.
     */
    License getLicense(String productCode);
}
