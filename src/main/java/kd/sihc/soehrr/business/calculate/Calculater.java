/*
 * Base for report calculators built by CalculateFactory. It holds the CalculateInfo and offers one
 * shared query that loads rows of the entity named by the page number. Subclasses build calculate
 * and getReverseCheckDataSet on top of that query.
 */
package kd.sihc.soehrr.business.calculate;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public abstract class Calculater {

    /**
     * Set once by the constructor and read by subclasses; it supplies the entity, filter, fields
     * and ordering for every query.
     */
    protected CalculateInfo calculateInfo;

    public Calculater(CalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
    }

    protected DataSet getQueryDataSet() {
        String pageNumber = calculateInfo.getPageNumber();
        QFilter queryFilter = calculateInfo.getQueryFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        String selectFields  = String.join(",", calculateInfo.getQueryFieldNames());
        // Always added beside the caller's filter, so only rows whose fillbusinessstatus equals
        // "B" are ever loaded, whatever the caller's filter allows.
        QFilter fillbusinessstatus = new QFilter("fillbusinessstatus", "=", "B");
        // The data set name is built from the page number, so queries for different entities get
        // distinct names.
        DataSet dataSet = serviceHelper.queryDataSet("AbstractCalculater_" + calculateInfo.getPageNumber(),
                selectFields,
                new QFilter[]{queryFilter,fillbusinessstatus});
        // 去除重复数据
        dataSet = dataSet.reduceGroup(new DistinctDataReduceFunc(dataSet.getRowMeta()));
        // Sorting happens after removing duplicates, so the grouping step cannot undo the order; a
        // null or empty array leaves the rows in their grouped order.
        String[] orderBy = calculateInfo.getOrderBy();
        if (orderBy != null && orderBy.length > 0) {
            dataSet = dataSet.orderBy(orderBy);
        }
        return dataSet;
    }

    public abstract DataSet calculate();

    public abstract DataSet getReverseCheckDataSet();


}
