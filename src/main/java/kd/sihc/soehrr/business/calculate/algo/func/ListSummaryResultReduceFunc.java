/*
 * Reads each result field by name from every row of the group. Fields whose Java type is a Number
 * get a running BigDecimal sum, and the others keep their first non-null value. Each sum is then
 * converted to the field's declared type before the single result row is emitted.
 */
package kd.sihc.soehrr.business.calculate.algo.func;

import java.math.BigDecimal;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

/**
 * Reduces a group of rows to one row of the result fields: numeric fields are summed (0 for no rows), any other
 * field takes the group's first value.
 */
public class ListSummaryResultReduceFunc extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;
    protected final RowMeta resultRowMeta;

    public ListSummaryResultReduceFunc(CalculateInfo calculateInfo, RowMeta resultRowMeta) {
        this.resultRowMeta = resultRowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Field[] fields = resultRowMeta.getFields();
        Object[] result = new Object[fields.length];
        BigDecimal[] sums = new BigDecimal[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Starting each sum at zero makes a numeric field that is null in every row give 0
            // rather than null.
            sums[i] = BigDecimal.ZERO;
        }
        for (Row row : rows) {
            for (int i = 0; i < fields.length; i++) {
                Object value = row.get(fields[i].getName());
                if (isNumber(fields[i])) {
                    // Building the BigDecimal from toString keeps decimal values exact, e.g. 0.1
                    // and 0.2 from double fields sum to exactly 0.3; null values are skipped.
                    sums[i] = value == null ? sums[i] : sums[i].add(new BigDecimal(value.toString()));
                } else if (result[i] == null) {
                    result[i] = value;
                }
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (isNumber(fields[i])) {
                result[i] = typed(sums[i], fields[i].getDataType());
            }
        }
        collector.collect(result);
    }

    private static boolean isNumber(Field field) {
        return Number.class.isAssignableFrom(field.getDataType().getJavaType());
    }

    private static Object typed(BigDecimal sum, DataType type) {
        // intValue and longValue drop any fraction and keep only the low-order bits of an
        // out-of-range sum; numeric types other than integer, long and double stay BigDecimal.
        if (type == DataType.IntegerType) {
            return sum.intValue();
        }
        if (type == DataType.LongType) {
            return sum.longValue();
        }
        return type == DataType.DoubleType ? (Object) sum.doubleValue() : sum;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
