/*
 * Builds the list-summary result, with no row grouping: the filtered query DataSet is mapped row
 * by row through AlgoCalculateMapFunc, which appends the calculated columns, and the whole mapped
 * set is then reduced by ListSummaryResultReduceFunc into rows shaped by the result RowMeta.
 */
package kd.sihc.soehrr.business.calculate.algo;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.sihc.soehrr.business.calculate.algo.func.AlgoCalculateMapFunc;
import kd.sihc.soehrr.business.calculate.algo.func.ListSummaryResultReduceFunc;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

/**
 * @Description 列表汇总
 **/
public class ListSummaryAlgoCalculater extends AlgoCalculater {

    public ListSummaryAlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet calculate() {
        //1.预处理筛选数据
        DataSet calculateDataSet = getQueryDataSet();

        //2.将筛选数据经过运算逻辑进行map转成新的DataSet===》获取每个字段的计算值
        calculateInfo.getCostTimeHelper().logCost("ListSummaryAlgoCalculaterStart", true, "ListSummaryAlgoCalculaterStart");
        // The map meta must be built before the result meta, because building it resets the data
        // types of the shared calculated fields that the result meta reuses.
        RowMeta mapRowMeta = calculateInfo.getCalculateMapRowMeta(calculateDataSet);
        RowMeta resultRowMeta = calculateInfo.getResultRowMeta();
        DataSet resultDataSet = calculateDataSet.map(new AlgoCalculateMapFunc(calculateInfo, mapRowMeta)).reduceGroup(new ListSummaryResultReduceFunc(calculateInfo, resultRowMeta));
        calculateInfo.getCostTimeHelper().logCost("ListSummaryAlgoCalculaterStartEnd", "ListSummaryAlgoCalculaterStartEnd");
        calculateDataSet.close();


        return resultDataSet;
    }
}
