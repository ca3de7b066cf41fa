/*
 * Expands each input row against the info's row conditions in list order. Field 0 of the result
 * meta receives the condition's row key, and each later field is read by name from the input row.
 * The result meta therefore has to name only fields that the mapped rows carry.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import kd.bos.algo.Collector;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrQFilterUtils;

/**
 * Gives, for each mapped row and each row condition whose filter it meets, a row [finalgroup, calculated values]:
 * a row meeting two conditions counts in both, a row meeting none is left out.
 */
public class OriginalResultReduceFunc extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;
    private final transient CalculateInfo calculateInfo;
    private final RowMeta resultRowMeta;

    public OriginalResultReduceFunc(CalculateInfo calculateInfo, RowMeta resultRowMeta) {
        this.calculateInfo = calculateInfo;
        this.resultRowMeta = resultRowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Field[] fields = resultRowMeta.getFields();
        for (Row row : rows) {
            for (RowConditionDto condition : calculateInfo.getRowList()) {
                // A condition without a filter is skipped, so it yields no rows at all, unlike a
                // column without a filter in the column map, which every row meets.
                if (condition.getqFilter() == null) {
                    continue;
                }
                if (SoehrrQFilterUtils.match(condition.getqFilter(), row)) {
                    Object[] values = new Object[fields.length];
                    values[0] = condition.getRowKey();
                    // Starting at 1 leaves slot 0 for the row key; e.g. with meta [finalgroup, c1,
                    // c2], a row meeting conditions r1 and r2 gives [r1, c1, c2] and [r2, c1, c2].
                    for (int i = 1; i < fields.length; i++) {
                        values[i] = row.get(fields[i].getName());
                    }
                    collector.collect(values);
                }
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
