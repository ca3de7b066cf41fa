/*
 * Wraps a CalculateInfo for one calculation run. The constructor checks the required inputs,
 * initialises the info so its query and calculated fields exist, and only then asks
 * CalculateFactory for a Calculater, which callers fetch through getCalculater. Missing input
 * stops construction with a KDBizException naming the empty parameter.
 */
package kd.sihc.soehrr.business.calculate.model;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sihc.soehrr.business.calculate.CalculateFactory;
import kd.sihc.soehrr.business.calculate.Calculater;
import kd.sihc.soehrr.common.entity.fastaotufill.ColConditionDto;

/**
 * @Description 计算类上下文
 **/
public class CalculateContext {

    private Calculater calculater;

    private CalculateInfo calculateInfo;


    public CalculateContext(CalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
        // Validation runs before init, so an empty page number, collect type or query filter is
        // reported by name instead of surfacing later inside init or the factory.
        this.checkParamMustInput();
        this.calculateInfo.init();
        //生成计算器
        this.calculater = CalculateFactory.getCalculater(calculateInfo);
    }

    public Calculater getCalculater() {
        return calculater;
    }

    /**
     * 校验参数必填
     */
    private void checkParamMustInput() {
        String pageNumber = calculateInfo.getPageNumber();
        if (HRStringUtils.isEmpty(pageNumber)) {
            throw new KDBizException("CalculateContext checkParamMustInput error:" + "pageNumber" + " is empty");
        }

        CollectTypeEnum collectType = calculateInfo.getCollectTypeEnum();
        if (collectType == null) {
            throw new KDBizException("CalculateContext checkParamMustInput error:" + "collectType" + " is empty");
        }
        QFilter queryFilter = calculateInfo.getQueryFilter();
        if (queryFilter == null) {
            throw new KDBizException("CalculateContext checkParamMustInput error:" + "queryFilter" + " is empty");
        }

    }

    /**
     * 参数处理，筛选出设置了计算方式并且设置了值的列
     */
    private void paramHandler() {
        List<ColConditionDto> colList = calculateInfo.getColList();
        List<ColConditionDto> colHandleList = colList.stream().filter(this::hasConf).collect(Collectors.toList());
    }

    /**
     * A column counts as configured when calType "0" has a qFilter; for calType "1" and for every
     * other value it needs a non-empty colValue. For example, calType "0" with a colValue but no
     * qFilter is rejected.
     */
    private boolean hasConf(ColConditionDto colConditionDto) {
        String calType = colConditionDto.getCalType();
        String colValue = colConditionDto.getColValue();
        if (HRStringUtils.equals(calType, "1")) {

            if (HRStringUtils.isEmpty(colValue)) {
                return false;
            }

        } else if (HRStringUtils.equals(calType, "0")) {
            if (colConditionDto.getqFilter() == null) {
                return false;
            }
        } else {
            if (HRStringUtils.isEmpty(colValue)) {
                return false;
            }
        }
        return true;
    }
}
