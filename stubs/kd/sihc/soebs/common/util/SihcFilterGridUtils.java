// Stand-in for the sibling HR module: the conditions a filter grid saves, turned back into a filter.
package kd.sihc.soebs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * A saved filter is a JSON array of conditions on the entity's fields, joined left to right:
 * [{"field": "person.number", "cp": "like", "value": "A%"}, {"logic": "or", "field": "...", "cp": "in", "value": [..]}].
 */
public class SihcFilterGridUtils {
    /** The filter, or null when nothing is saved. */
    public static QFilter convertStrToQFilter(String entityName, String filterStr) {
        JSONArray conditions = HRStringUtils.isEmpty(filterStr) ? new JSONArray() : JSON.parseArray(filterStr);
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            QFilter next = new QFilter(condition.getString("field"), condition.getString("cp"), condition.get("value"));
            filter = filter == null ? next : "or".equals(condition.getString("logic")) ? filter.or(next) : filter.and(next);
        }
        return filter;
    }
}
