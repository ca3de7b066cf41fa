/*
 * Chooses which calculator runs a report calculation from the calculator type and report type
 * carried in CalculateInfo. Only type "0" is supported; every other type yields null, so callers
 * must check the result.
 */
package kd.sihc.soehrr.business.calculate;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sihc.soehrr.business.calculate.algo.DetailAlgoCalculater;
import kd.sihc.soehrr.business.calculate.algo.ListSummaryAlgoCalculater;
import kd.sihc.soehrr.business.calculate.algo.SummaryAlgoCalculater;
import kd.sihc.soehrr.business.calculate.model.CalculateInfo;

public class CalculateFactory {

    public static Calculater getCalculater(CalculateInfo calculateInfo) {
        String calculateType = calculateInfo.getCalculaterType();
        RptTypeEnum rptTypeEnum = calculateInfo.getRptTypeEnum();
        // The report type is read only inside this branch, so it must be non-null whenever the
        // calculator type is "0".
        if (HRStringUtils.equals("0", calculateType)) {
            // Statistics reports split on whether a row filter exists: with one,
            // SummaryAlgoCalculater is used, otherwise ListSummaryAlgoCalculater. Every
            // non-statistics report type falls to DetailAlgoCalculater.
            if (HRStringUtils.equals(rptTypeEnum.getType(), RptTypeEnum.STATISTICS.getType())) {
                // 关联过滤字段
                if (calculateInfo.hasRowFilter()) {
                    return new SummaryAlgoCalculater(calculateInfo);
                } else {
                    return new ListSummaryAlgoCalculater(calculateInfo);
                }
            } else {
                return new DetailAlgoCalculater(calculateInfo);
            }
        }
        return null;
    }

}
