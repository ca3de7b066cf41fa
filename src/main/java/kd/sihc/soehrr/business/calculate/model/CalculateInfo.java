/*
 * Holds the inputs of one report calculation and derives from them what the query and the row
 * metas need. Callers set the page number, report and collect types, query filter, order-by list
 * and column and row conditions, then call init once. Init picks the detail, grouped summary or
 * list summary setup and fills queryFieldNames and, for summaries, calculateFields. Afterwards
 * getCalculateMapRowMeta must be called on the query DataSet before getResultRowMeta, since it
 * rewrites the data types of the calculateFields objects that the result meta is built from. The
 * CostTimeHelper created in init is shared with the calculaters for timing logs.
 */
package kd.sihc.soehrr.business.calculate.model;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.time.CostTimeHelper;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;
import kd.sihc.soehrr.common.entity.fastaotufill.RowConditionDto;
import kd.sihc.soehrr.common.utils.SoehrrQFilterUtils;

import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * @Description 上下文信息类
 **/
public class CalculateInfo {

    private final static Log LOGGER = LogFactory.getLog(CalculateInfo.class);

    /**
     * 耗时统计类
     */
    private CostTimeHelper costTimeHelper;

    /**
     * 名单报表首先需要设置的值
     */
    /**
     * 实体编码
     **/
    private String pageNumber;
    /**
     * 统计类型（分组/人数）
     **/
    private CollectTypeEnum collectTypeEnum;

    /**
     * Chooses in init between the detail setup and the two summary setups.
     */
    private RptTypeEnum rptTypeEnum;

    /**
     * 计算器类型
     */
    private String calculaterType;

    /**
     * 基础过滤信息(已处理好的值)
     **/
    private QFilter queryFilter;

    /**
     * 排序字段
     */
    private String [] orderBy = null;

    /**
     * 统计设置信息
     **/
    private List<ColConditionDto> colList;
    /**
     * Row conditions; any entry with a non-null qFilter switches the summary to grouped mode and
     * adds its filter fields to the query.
     */
    private List<RowConditionDto> rowList;


    /**
     * 以下是生成得到的值
     */

    private String[] queryFieldNames;

    /**
     * 初始的计算字段
     */
    private List<Field> calculateFields;

    /**
     * 初始化计算几个字段
     */
    public void init() {


        if(HRStringUtils.isEmpty(calculaterType)){
            calculaterType = "0";
        }

        //耗时计算初始化
        costTimeHelper = CostTimeHelper.create(CalculateInfo.class);
        costTimeHelper.nestedStart(false);

        // Detail reports query the column values themselves. Summary reports with at least one
        // filtered row condition also fetch the row filter fields; otherwise they fetch only the
        // column and order fields.
        if(rptTypeEnum.equals(RptTypeEnum.DETAIL)){
            //明细报表
            detailInfoInit();
        }else {
            //人数报表
            if(hasRowFilter()){
                summaryInfoInit();
            }else {
                listSummaryInfoInit();
            }
        }



        LOGGER.info("CalculateInfo colList info:{}", colList);
        LOGGER.info("CalculateInfo rowList info:{}", rowList);
    }

    public boolean hasRowFilter(){
        // True when at least one row condition carries a qFilter; an empty row list gives false.
        // This decides both the setup path in init and whether getResultRowMeta adds the
        // finalgroup column.
        List<RowConditionDto> collect = rowList.stream().filter(row -> row.getqFilter() != null).collect(Collectors.toList());
        if(collect.isEmpty()){
            return false;
        }else {
            return true;
        }
    }


    /**
     * Grouped setup queries the same fields as the list summary plus every field referenced by a
     * row condition filter. The set removes duplicates, so a field used by both a column filter
     * and a row filter is queried once.
     */
    private void summaryInfoInit() {
        HashSet<String> queryFieldNameSet = Sets.newHashSetWithExpectedSize(16);
        this.calculateFieldsInit(queryFieldNameSet);

        //行的qFilter
        if (rowList != null && !rowList.isEmpty()) {
            for (RowConditionDto rowConditionDto : rowList) {
                QFilter qFilter = rowConditionDto.getqFilter();
                Set<String> qFilterFieldNames = SoehrrQFilterUtils.getQFilterFields(qFilter);
                queryFieldNameSet.addAll(qFilterFieldNames);
            }
        }

        queryFieldNames = queryFieldNameSet.toArray(new String[0]);

    }


    /**
     * List setup queries only id, the order fields and the column filter fields.
     */
    private void listSummaryInfoInit() {
        HashSet<String> queryFieldNameSet = Sets.newHashSetWithExpectedSize(16);
        this.calculateFieldsInit(queryFieldNameSet);
        queryFieldNames = queryFieldNameSet.toArray(new String[0]);

    }

    /**
     * Adds to the given set the leading token of each order-by entry, id, every field used by a
     * column qFilter and the source field (colValue) of each calType "1" column. It also rebuilds
     * calculateFields with one IntegerType field per column,
     * named by its colKey, in colList order. For example, orderBy {"age desc"} and one column c1
     * filtering on sex give queried fields age, id and sex and calculated field c1.
     */
    private void calculateFieldsInit(HashSet<String> queryFieldNameSet) {

        //原始字段中增加排序字段
        if(orderBy != null){
            for (String order : orderBy) {
                String[] split = HRStringUtils.split(order, " ");
                queryFieldNameSet.add(split[0]);
            }
        }

        //原始字段加入 id
        queryFieldNameSet.add("id");

        //列筛选的值
        calculateFields = Lists.newArrayListWithExpectedSize(16);
        for (ColConditionDto colConditionDto : colList) {
            String calculateFieldKey = colConditionDto.getColKey();
            QFilter qFilter = colConditionDto.getqFilter();
            if (qFilter != null) {
                Set<String> qFilterFieldNames = SoehrrQFilterUtils.getQFilterFields(qFilter);
                queryFieldNameSet.addAll(qFilterFieldNames);
            }
            if (HRStringUtils.equals(colConditionDto.getCalType(), "1")) {
                queryFieldNameSet.add(colConditionDto.getColValue());
            }

            //计算合成字段:现在默认为int型计算
            Field calculateField = new Field(calculateFieldKey, DataType.IntegerType);

            // Columns with calType "1" get their real type later from reSetCalculateFields; all
            // others stay IntegerType.
            calculateFields.add(calculateField);
        }
    }

    /**
     * Detail setup looks up each column's colValue in the entity metadata of pageNumber and
     * queries it, with base data properties getting an extra name selection. Id and the order-by
     * fields are added as in the summary setups. calculateFields is not set on this path.
     */
    private void detailInfoInit() {
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(pageNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();


        HashSet<String> queryFieldNameSet = Sets.newHashSetWithExpectedSize(16);

        //收集每一列需要查询的字段，基础资料字段以字段名查询其名称
        for (ColConditionDto colConditionDto : colList) {
            String fieldName = colConditionDto.getColValue();
            IDataEntityProperty iDataEntityProperty = properties.get(fieldName);
            if (iDataEntityProperty instanceof BasedataProp) {
                queryFieldNameSet.add(fieldName + ".name "+ fieldName);
            } else {
                queryFieldNameSet.add(fieldName);
            }
        }

        queryFieldNameSet.add("id");

        if(orderBy != null){
            for (String order : orderBy) {
                String[] split = HRStringUtils.split(order, " ");
                queryFieldNameSet.add(split[0]);
            }
        }

        queryFieldNames = queryFieldNameSet.toArray(new String[0]);


    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getCalculaterType() {
        return calculaterType;
    }

    public void setCalculaterType(String calculaterType) {
        this.calculaterType = calculaterType;
    }

    public QFilter getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(QFilter queryFilter) {
        this.queryFilter = queryFilter;
    }

    public List<ColConditionDto> getColList() {
        return colList;
    }

    public void setColList(List<ColConditionDto> colList) {
        this.colList = colList;
    }

    public List<RowConditionDto> getRowList() {
        return rowList;
    }

    public void setRowList(List<RowConditionDto> rowList) {
        this.rowList = rowList;
    }

    public void setQueryFieldNames(String[] queryFieldNames) {
        this.queryFieldNames = queryFieldNames;
    }

    public String[] getQueryFieldNames() {
        return queryFieldNames;
    }

    public List<Field> getCalculateFields() {
        return calculateFields;
    }

    public CostTimeHelper getCostTimeHelper() {
        return costTimeHelper;
    }

    public void setCostTimeHelper(CostTimeHelper costTimeHelper) {
        this.costTimeHelper = costTimeHelper;
    }

    public void setCalculateFields(List<Field> calculateFields) {
        this.calculateFields = calculateFields;
    }

    public CollectTypeEnum getCollectTypeEnum() {
        return collectTypeEnum;
    }

    public void setCollectTypeEnum(CollectTypeEnum collectTypeEnum) {
        this.collectTypeEnum = collectTypeEnum;
    }

    public RptTypeEnum getRptTypeEnum() {
        return rptTypeEnum;
    }

    public void setRptTypeEnum(RptTypeEnum rptTypeEnum) {
        this.rptTypeEnum = rptTypeEnum;
    }

    public String [] getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String [] orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Without row filters the result meta is just the calculated fields. With them, a string
     * finalgroup column comes first, so columns c1 and c2 give [finalgroup, c1, c2]; grouped
     * summaries group on that column.
     */
    public  RowMeta getResultRowMeta(){
        if(!hasRowFilter()){
            return new RowMeta(this.calculateFields.toArray(new Field[0]));
        }else {
            List<Field> groupFieldList = Lists.newArrayListWithExpectedSize(16);
            //分组字段
            Field groupField = new Field("finalgroup", DataType.StringType);
            groupFieldList.add(groupField);

            groupFieldList.addAll(this.calculateFields);
            return new RowMeta(groupFieldList.toArray(new Field[0]));
        }


    }

    /**
     * Returns the DataSet's own fields followed by the calculated fields; for example, query
     * fields [id, age] and column c1 give [id, age, c1]. It first retypes calculateFields from the
     * DataSet, so its result depends on the DataSet passed in.
     */
    public  RowMeta getCalculateMapRowMeta(DataSet dataSet){

        //确定最新的每个字段的meta
        reSetCalculateFields(dataSet);
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Field> collect = Arrays.stream(fields).collect(Collectors.toList());
        collect.addAll(calculateFields);
        return new RowMeta(collect.toArray(new Field[0]));
    }

    /**
     * Builds one string field per column, named by colKey in colList order, for detail output
     * whatever the source field types are.
     */
    public RowMeta getDetailMapRowMeta() {
        //字段信息定义
        List<Field> fields = Lists.newArrayListWithExpectedSize(this.colList.size());

        //创建获取列表报表筛选产生计算的每一列的RowMeta
        for (ColConditionDto colConditionDto : colList) {
            String colKey = colConditionDto.getColKey();
            Field field = new Field(colKey, DataType.StringType);
            fields.add(field);
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * For each calType "1" column, the calculated field with the same colKey takes the data type
     * of the source field named by its colValue; for example, a column c1 over salary gives c1 the
     * type of salary. Other columns keep IntegerType. The Field objects are changed in place, so
     * every list holding them sees the new type.
     */
    private void reSetCalculateFields(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();

        //给calculateFields进行重新设置字段Type
        for (ColConditionDto colConditionDto : colList) {
            String calType = colConditionDto.getCalType();
            if (HRStringUtils.equals(calType, "1")) {
                String colKey = colConditionDto.getColKey();
                Optional<Field> first = calculateFields.stream().filter(calField -> calField.getName().equals(colKey)).findFirst();
                if (first.isPresent()) {
                    Field field = first.get();
                    Field orignalField = rowMeta.getField(colConditionDto.getColValue());
                    field.setDataType(orignalField.getDataType());
                }
            }
        }

    }

}
