package kd.sihc.soehrr.business.calculate.algo.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrQFilterUtils;

/**
 * Appends to each query row one value per column: for calType "1" the source field's value, otherwise 1; both only
 * when the row meets the column's filter (or the column has none), else null and 0.
 */
public class AlgoCalculateMapFunc extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final transient CalculateInfo calculateInfo;
    private final RowMeta mapRowMeta;

    public AlgoCalculateMapFunc(CalculateInfo calculateInfo, RowMeta mapRowMeta) {
        this.calculateInfo = calculateInfo;
        this.mapRowMeta = mapRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[mapRowMeta.getFields().length];
        int sourceWidth = values.length - calculateInfo.getColList().size();
        for (int i = 0; i < sourceWidth; i++) {
            values[i] = row.get(i);
        }
        int i = sourceWidth;
        for (ColConditionDto col : calculateInfo.getColList()) {
            boolean meets = col.getqFilter() == null || SoehrrQFilterUtils.match(col.getqFilter(), row);
            if (HRStringUtils.equals(col.getCalType(), "1")) {
                values[i++] = meets ? row.get(col.getColValue()) : null;
            } else {
                values[i++] = meets ? 1 : 0;
            }
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return mapRowMeta;
    }
}
