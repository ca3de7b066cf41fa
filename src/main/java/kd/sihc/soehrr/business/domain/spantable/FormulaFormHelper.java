package kd.sihc.soehrr.business.domain.spantable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Cross-table formulas: references to another report's sheet.
 */
public class FormulaFormHelper {
    private static final HRBaseServiceHelper RPT_TPL = new HRBaseServiceHelper("soehrr_rpttpl");

    /** The sheet number of the target report: the number of the template whose id it holds, else the value itself. */
    public static String getSpanSheetNumber(String tarreport) {
        if (HRStringUtils.isEmpty(tarreport) || !tarreport.trim().matches("\\d+")) {
            return tarreport;
        }
        DynamicObject rptTpl = RPT_TPL.queryOne("number", Long.valueOf(tarreport.trim()));
        return rptTpl == null ? tarreport : rptTpl.getString("number");
    }
}
