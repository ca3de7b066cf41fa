/*
 * Builds a group reducer that copies each row into an array as wide as the given meta. It emits
 * that array only when the same list of values has not already been emitted in this reduce call.
 * The same meta sets the read width and is returned as the result meta.
 */
package kd.sihc.soehrr.business.calculate;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Drops rows equal in every field to an earlier row (as a join through entries gives), keeping the order.
 */
public class DistinctDataReduceFunc extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;

    public DistinctDataReduceFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Set<List<Object>> seen = new LinkedHashSet<>();
        int width = rowMeta.getFields().length;
        for (Row row : rows) {
            Object[] values = new Object[width];
            for (int i = 0; i < width; i++) {
                values[i] = row.get(i);
            }
            // Arrays.asList gives a list whose equals and hashCode compare element by element, so
            // equal rows collide in the set; e.g. rows (1,a),(1,a),(2,b) emit (1,a),(2,b).
            if (seen.add(Arrays.asList(values))) {
                collector.collect(values);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
