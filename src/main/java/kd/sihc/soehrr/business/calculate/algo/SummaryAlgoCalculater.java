/*
 * Computes grouped summaries when row filters exist. The query DataSet is mapped through
 * AlgoCalculateMapFunc to add calculated columns, then reduced by OriginalResultReduceFunc into
 * rows of the result RowMeta, whose first column is finalgroup. Those rows are grouped on
 * finalgroup and reduced again by SummaryResultReduceFunc, so each group value produces its own
 * output. Heap usage is sampled before and after and logged as a rough cost figure.
 */
package kd.sihc.soehrr.business.calculate.algo;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soehrr.business.calculate.algo.func.AlgoCalculateMapFunc;
import kd.sihc.soehrr.business.calculate.algo.func.OriginalResultReduceFunc;
import kd.sihc.soehrr.business.calculate.algo.func.SummaryResultReduceFunc;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

/**
 * @Description 列表汇总和分组汇总计算
 **/
public class SummaryAlgoCalculater extends AlgoCalculater {

    private final static Log LOGGER = LogFactory.getLog(SummaryAlgoCalculater.class);

    public SummaryAlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet calculate() {
        //1.预处理筛选数据
        DataSet calculateDataSet = getQueryDataSet();

        //内存占用大小(试运行,需要关注内存的变化)
        Runtime runtime = Runtime.getRuntime();

        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used heap is total heap minus free heap; the difference logged later can be negative if
        // garbage collection runs in between.
        long beforeMemory = totalMemory - freeMemory;

        LOGGER.info("before calculate usedMemory is {} bytes", beforeMemory);


        //2.将筛选数据经过运算逻辑进行map转成新的DataSet===》获取每个字段的计算值
        RowMeta mapRowMeta = calculateInfo.getCalculateMapRowMeta(calculateDataSet);
        RowMeta resultRowMeta = calculateInfo.getResultRowMeta();
        DataSet resultDataSet = calculateDataSet.map(new AlgoCalculateMapFunc(calculateInfo, mapRowMeta)).
                reduceGroup(new OriginalResultReduceFunc(calculateInfo, resultRowMeta));

        calculateInfo.getCostTimeHelper().logCost("getResultDataSet", true, "getResultDataSet");



        //3.针对分组字段不为空的dataSet进行汇总计算===》依据filter规则进行汇总计算
        DataSet result = resultDataSet.groupBy(new String[]{"finalgroup"}).
                reduceGroup(new SummaryResultReduceFunc(calculateInfo, resultRowMeta));

        calculateInfo.getCostTimeHelper().logCost("reduceResultDataSet", "reduceResultDataSet");



        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();
        long afterMemory = totalMemory - freeMemory;
        LOGGER.info("after calculate usedMemory is {} bytes", afterMemory);
        LOGGER.info("calculate used Memory is {} bytes", afterMemory - beforeMemory);

        calculateDataSet.close();
        resultDataSet.close();

        return result;
    }
}
