// Stand-in for the platform's licence type (stubs/): a licence that a licence manager hands out.
package com.g1.dcg.license;

/**
 * A product licence.
 */
public class License {
}
