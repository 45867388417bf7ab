// Stand-in for the platform's licence manager (stubs/): it holds no licence, so it always refuses.
package com.g1.dcg.license;

import com.pb.spectrum.discovery.common.license.MetadataDiscoveryLicenseManagerProvider;

/**
 * Licence manager that has no licences.
 */
public class LicenseManager implements MetadataDiscoveryLicenseManagerProvider {

    /**
     * Always returns null: no product is licensed.
     */
    @Override
    public License getLicense(String productCode) {
        return null;
    }
}
