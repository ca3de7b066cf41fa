/*
 * Gives calculaters over the query data set their reverse check. It takes the QFilter of the first
 * row condition and of the first column condition and drops whichever is absent. It then returns
 * the query rows that meet every remaining filter, with all fields copied unchanged under the
 * query's own meta. Subclasses still supply calculate().
 */
package kd.sihc.soehrr.business.calculate.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.calculate.Calculater;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrQFilterUtils;

/**
 * Calculation over the in-memory data set of the query; the rows behind a cell are the query rows that meet the
 * filters of the cell's (first) row and column conditions.
 */
public abstract class AlgoCalculater extends Calculater {

    protected AlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet getReverseCheckDataSet() {
        List<QFilter> filters = new ArrayList<>();
        List<RowConditionDto> rows = calculateInfo.getRowList();
        List<ColConditionDto> cols = calculateInfo.getColList();
        // Only the first entry of each list is used; a null or empty list, or a first entry
        // without a filter, leaves a null that the removeIf below discards.
        filters.add(rows == null || rows.isEmpty() ? null : rows.get(0).getqFilter());
        filters.add(cols == null || cols.isEmpty() ? null : cols.get(0).getqFilter());
        filters.removeIf(Objects::isNull);
        DataSet dataSet = getQueryDataSet();
        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.reduceGroup(new ReduceGroupFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<Row> group, Collector collector) {
                for (Row row : group) {
                    // With no filters left, allMatch over an empty stream is true, so every query
                    // row passes; with both present a row must meet the row and the column filter.
                    if (filters.stream().allMatch(filter -> SoehrrQFilterUtils.match(filter, row))) {
                        Object[] values = new Object[rowMeta.getFields().length];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = row.get(i);
                        }
                        collector.collect(values);
                    }
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
