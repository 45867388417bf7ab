// Stand-in for the platform's metadata model (stubs/).
package com.pb.spectrum.api.metadata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key, with the table it refers to, named "schema"."table", and the columns referred to.
 */
public class ForeignKeyMetadata extends RecordKeyMetadata {
    private final String referenceTableName;
    private final List<String> referenceColumns = new ArrayList<>();

    public ForeignKeyMetadata(String name, String referenceTableName) {
        super(name, "FOREIGN");
        this.referenceTableName = referenceTableName;
    }

    public String getReferenceTableName() {
        return referenceTableName;
    }

    public List<String> getReferenceColumns() {
        return referenceColumns;
    }
}
