package com.pb.spectrum.discovery.common.constants;

/**
 * Names of the connection entity's status fields, progress counters and status values.
 */
public final class Constant {

    private Constant() {
    }

    /** Parts of the connection entity that EntityOperation.updateConnectionEntity updates. */
    public enum CONNECTION_UPDATE_FIELDS {
        DiscoveryOverallStatus, MetadataDiscoveryStatus, SemanticStatus, AssetCount, ProgressInfo,
        AssetCountProgressInfo, DiscoveryErrorCompleteProgressCount
    }

    /** Keys of the values handed to a status update. */
    public enum DISCOVERY_PROCESS_STATUS_FIELDS {
        CreateDateTime, DiscoveryProcessStatus, SemanticProcessStatus, Reason
    }

    /** Keys of the progress counters kept in the connection's additional info. */
    public enum DISCOVERY_PROGRESS_INFO_FIELDS {
        TotalDiscoverableAssetCount, TotalDiscoveredAssetCount, MetadataDiscoveredAssetsCount, SemanticCompleteCount
    }

    /** Status of the metadata discovery step. */
    public enum DISCOVERY_PROCESS_STATUS {
        /**
         * DiscoveryInProgress and DiscoveryComplete also appear in DISCOVERY_OVERALL_STATUS with
         * the same text. A stored string alone does not tell which enum it came from.
         */
        DiscoveryInProgress, DiscoveryComplete, DiscoveryError;

        /**
         * Returns the constant's name, so stored status strings must match these names exactly.
         * Renaming a constant changes what is written and compared.
         */
        public String getStatus() {
            return name();
        }
    }

    /** Status of the whole discovery of a connection. */
    public enum DISCOVERY_OVERALL_STATUS {
        DiscoveryInProgress, DiscoveryComplete, DiscoveryInComplete, DiscoveryAbortInProgress, DiscoveryAbortComplete;

        public String getStatus() {
            return name();
        }
    }

    /** Status of the semantic analysis step. */
    public enum SEMANTIC_PROCESS_STATUS {
        SemanticInProgress, SemanticComplete, SemanticError, SemanticErrorComplete;

        public String getStatus() {
            return name();
        }
    }
}
