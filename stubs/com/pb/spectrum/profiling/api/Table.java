// Stand-in for the profiling engine's table type (stubs/).
package com.pb.spectrum.profiling.api;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.List;
import java.util.Map;

/**
 * A table to profile: its name, the columns to profile and its properties (SCHEMA).
 */
public class Table {
    private String name;
    private List<Field> columns;
    private Map<String, Object> tableProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Field> getColumns() {
        return columns;
    }

    public void setColumns(List<Field> columns) {
        this.columns = columns;
    }

    public Map<String, Object> getTableProperties() {
        return tableProperties;
    }

    public void setTableProperties(Map<String, Object> tableProperties) {
        this.tableProperties = tableProperties;
    }
}
