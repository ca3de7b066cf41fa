/*
 * Rewrites chosen columns of each data-set row with values looked up by an id found in the same
 * row. Each key of hisVersionDysMap is the alias of the column holding the id; its tuple gives, in
 * t1, the alias of the column to overwrite and, in t2, a map from id to the value to show. Columns
 * no entry targets are copied by position, and the row meta is returned unchanged.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fun;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class ShowHisNameCalculateMapFunction extends MapFunction {
    private static final long serialVersionUID = -947693555489046503L;
    private static final Log LOG = LogFactory.getLog(ShowHisNameCalculateMapFunction.class);
    private final RowMeta sourceRowMeta;
    private final Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap;

    public ShowHisNameCalculateMapFunction(RowMeta sourceRowMeta,
                                           Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap) {
        this.sourceRowMeta = sourceRowMeta;
        this.hisVersionDysMap = hisVersionDysMap;
    }

    @Override
    public Object[] map(Row row) {
        Field[] fields = sourceRowMeta.getFields();
        Object[] result = new Object[fields.length];
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            boolean isMatchField = false;
            // Every column scans all entries, and the first entry whose t1 equals the column alias
            // wins; if two entries target the same column, the map's iteration order decides.
            for (Map.Entry<String, Tuple2<String, Map<Long, Object>>> hisVersionDysEntry : hisVersionDysMap.entrySet()) {
                String listBoidName = hisVersionDysEntry.getKey();
                Tuple2<String, Map<Long, Object>> hisVersionDysTuple = hisVersionDysEntry.getValue();
                String listFieldName = hisVersionDysTuple.t1;
                if (HRStringUtils.equals(field.getAlias(), listFieldName)) {
                    Long boid = row.getLong(listBoidName);
                    // When the row's id has no entry in t2, the column becomes null rather than
                    // keeping its original value.
                    result[index] = hisVersionDysTuple.t2.get(boid);
                    isMatchField = true;
                    break;
                }
            }
            // An unmatched column is copied by index, which assumes the row's order matches
            // sourceRowMeta.
            if (!isMatchField) {
                result[index] = row.get(index);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
