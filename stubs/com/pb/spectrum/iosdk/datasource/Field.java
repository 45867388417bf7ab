// Stand-in for the platform's field type (stubs/).
package com.pb.spectrum.iosdk.datasource;

/**
 * A column with its platform type name.
 */
public class Field {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
