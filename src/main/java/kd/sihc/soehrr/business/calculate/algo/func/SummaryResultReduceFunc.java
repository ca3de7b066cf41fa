package kd.sihc.soehrr.business.calculate.algo.func;

import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

/**
 * Reduces the rows of one row condition (one finalgroup) to its totals: the group value and the sums.
 */
public class SummaryResultReduceFunc extends ListSummaryResultReduceFunc {
    private static final long serialVersionUID = 1L;

    public SummaryResultReduceFunc(CalculateInfo calculateInfo, RowMeta resultRowMeta) {
        super(calculateInfo, resultRowMeta);
    }
}
