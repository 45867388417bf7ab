// Stand-in for the platform's metadata model (stubs/).
package com.pb.spectrum.api.metadata.model.entity;

/**
 * Metadata of a table or view, with its name as the source writes it.
 */
public class EntityItem {
    private final String nameInSource;

    public EntityItem(String nameInSource) {
        this.nameInSource = nameInSource;
    }

    public String getNameInSource() {
        return nameInSource;
    }
}
