package kd.sihc.soehrr.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads filters: the fields they use, and whether a data-set row meets one.
 */
public class SoehrrQFilterUtils {

    /** The fields the filter and its and/or parts compare; empty for null. */
    public static Set<String> getQFilterFields(QFilter filter) {
        Set<String> fields = new LinkedHashSet<>();
        if (filter != null) {
            fields.add(filter.getProperty());
            filter.getNests().forEach(nest -> fields.addAll(getQFilterFields(nest.getFilter())));
        }
        return fields;
    }

    /** Whether the row, whose fields are named by the paths the filter uses, meets the filter. */
    public static boolean match(QFilter filter, Row row) {
        DynamicObject values = new DynamicObject(new EntityType("row"));
        for (String field : getQFilterFields(filter)) {
            values.set(field, row.get(field));
        }
        return filter.match(values);
    }
}
