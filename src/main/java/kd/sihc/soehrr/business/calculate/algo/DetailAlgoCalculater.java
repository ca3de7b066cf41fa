/*
 * Maps the query data set row by row, reading for each column condition, in list order, the field
 * named by its colValue. It passes the value and that name to the format service chosen by the
 * page number. The output rows are declared with the info's detail map meta, while their width is
 * the number of column conditions.
 */
package kd.sihc.soehrr.business.calculate.algo;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sdk.sihc.soehrr.extpoint.filltask.IAutoFillFormatDataService;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

/**
 * A detail report: one row of text per query row, one value per column in column order, formatted by the data
 * source's format service.
 */
public class DetailAlgoCalculater extends AlgoCalculater {

    public DetailAlgoCalculater(CalculateInfo calculateInfo) {
        super(calculateInfo);
    }

    @Override
    public DataSet calculate() {
        RowMeta detailRowMeta = calculateInfo.getDetailMapRowMeta();
        IAutoFillFormatDataService format = SoehrrExtServiceManager.getAutoFillFormatData(calculateInfo.getPageNumber());
        List<ColConditionDto> cols = calculateInfo.getColList();
        return getQueryDataSet().map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[cols.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = row.get(cols.get(i).getColValue());
                    // A null field value becomes an empty string without calling the format
                    // service, so the service is only handed non-null values.
                    values[i] = value == null ? "" : format.autoFillFormatData(value, cols.get(i).getColValue());
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return detailRowMeta;
            }
        });
    }
}
