// Stand-in for the sibling HR module: queries over a query entity, its main entity's rows left-joined to the rows
// of each related entity that reference them and meet that entity's relation filters.
package kd.sihc.soebs.business.application.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SihcHrQueryEntityService {
    /** The distinct main ids of the joined rows that meet the filters, in order. */
    public static List<Object> queryAllPk(QueryEntityType type, QFilter[] filters, String orderBy,
                                          Map<String, List<QFilter>> relationFilters) {
        return query(type, filters, orderBy, relationFilters).stream().map(DynamicObject::getPkValue).distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** One row per joined row that meets the filters, holding the select items. */
    public static DataSet getQueryDataSet(QueryEntityType type, String selectFields, QFilter[] filters, String orderBy,
                                          Map<String, List<QFilter>> relationFilters) {
        return HRBaseServiceHelper.dataSet(query(type, filters, orderBy, relationFilters), selectFields);
    }

    private static List<DynamicObject> query(QueryEntityType type, QFilter[] filters, String orderBy,
                                             Map<String, List<QFilter>> relationFilters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject main : HRBaseServiceHelper.create(type.getMainEntity()).loadDynamicObjectArray((QFilter[]) null)) {
            DynamicObject base = new DynamicObject(type);
            base.getRawValues().putAll(main.getRawValues());
            List<DynamicObject> rows = Collections.singletonList(base);
            for (Map.Entry<String, String> join : type.getJoins().entrySet()) {
                DynamicObject[] related = HRBaseServiceHelper.create(join.getKey())
                        .loadDynamicObjectArray(new QFilter(join.getValue(), "=", main.getPkValue()).toArray());
                List<QFilter> on = relationFilters == null ? null : relationFilters.get(join.getKey());
                List<DynamicObject> joined = new ArrayList<>();
                for (DynamicObject row : rows) {
                    List<DynamicObject> matches = new ArrayList<>();
                    for (DynamicObject relatedRow : related) {
                        DynamicObject candidate = row.copy();
                        candidate.set(join.getKey(), relatedRow);
                        if (on == null || QFilter.matchAll(on.toArray(new QFilter[0]), candidate)) {
                            matches.add(candidate);
                        }
                    }
                    joined.addAll(matches.isEmpty() ? Collections.singletonList(row) : matches);
                }
                rows = joined;
            }
            rows.stream().filter(row -> QFilter.matchAll(filters, row)).forEach(result::add);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> first(row, parts[0]), SihcHrQueryEntityService::compare);
            result.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return result;
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = QFilter.pathValues(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static int compare(Object a, Object b) {
        Integer c = QFilter.compare(a, b);
        return c == null ? (a == null ? -1 : 1) : c;
    }
}
