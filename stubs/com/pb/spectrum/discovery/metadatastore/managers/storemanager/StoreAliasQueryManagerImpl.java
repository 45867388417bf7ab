// Stand-in for the metadata store's alias query client (stubs/): the module is handed one but
// makes no query through it.
package com.pb.spectrum.discovery.metadatastore.managers.storemanager;

/**
 * Queries over the indexes under the search alias.
 */
public class StoreAliasQueryManagerImpl {
}
