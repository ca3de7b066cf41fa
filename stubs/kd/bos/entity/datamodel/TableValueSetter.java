// Stand-in for the host platform: column values for creating entry rows; row i takes the i-th value of each column.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public void addField(String field, Object value) {
        columns.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }
}
