package com.pb.spectrum.discovery.common.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Types of the discovered entities.
 */
public final class DiscoveryEntities {

    private DiscoveryEntities() {
    }

    /** Type of a stored entity. */
    public enum ENTITY_TYPE {
        Connection, Table, View, Column, Synonym, None
    }

    /** Entity types that are counted and searched. */
    public enum SEARCHABLE_ENTITY {
        Table, View, Column
    }

    /** Source types that are stored as tables. */
    public enum SOURCE_SPECIFIC_ENTITY_TYPE {
        /**
         * Each constant carries the source's own type name, which getEntityType returns. The enum
         * name itself differs from that name.
         */
        Eloqua_Activity("Activity"), Eloqua_Entity("Entity"), Eloqua_CustomEntity("CustomEntity");

        private final String entityType;

        SOURCE_SPECIFIC_ENTITY_TYPE(String entityType) {
            this.entityType = entityType;
        }

        public String getEntityType() {
            return entityType;
        }
    }

    /**
     * Returns the names of the searchable entity types.
     */
    public static List<String> getSearchableEntity() {
        // Follows the declaration order of SEARCHABLE_ENTITY, giving Table, View, Column. A new
        // list is built on every call.
        List<String> names = new ArrayList<>();
        for (SEARCHABLE_ENTITY entity : SEARCHABLE_ENTITY.values()) {
            names.add(entity.name());
        }
        return names;
    }
}
