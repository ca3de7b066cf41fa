// Stand-in for the host platform's business-data loading over the in-memory store; "cache" forms read the store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return HRBaseServiceHelper.create(entityName).loadMap(filters);
    }

    /**
     * In this stub selectFields is ignored and whole objects come back, unlike the platform, which
     * loads only the selected fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return HRBaseServiceHelper.create(entityName).loadSingle(pk);
    }

    /** One page of whole objects, ordered by "field [asc|desc]". */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                       int start, int limit) {
        // selectFields is ignored here as well, so each page holds every field of its rows.
        DynamicObject[] rows = HRBaseServiceHelper.create(entityName).loadDynamicObjectArray(filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = (a, b) -> {
                Integer c = QFilter.compare(a.get(order[0]), b.get(order[0]));
                return c == null ? 0 : c;
            };
            Arrays.sort(rows, order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return Arrays.stream(rows).skip(start).limit(limit).toArray(DynamicObject[]::new);
    }
}
