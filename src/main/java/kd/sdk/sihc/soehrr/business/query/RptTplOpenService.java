package kd.sdk.sihc.soehrr.business.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The update-import configuration of the templates of a summary report's detail files (soehrr_rpttplunisign, one
 * row per template number): the header row, the unique-key columns and the detail area "row:col:rowCount:colCount".
 */
public class RptTplOpenService {
    private static final RptTplOpenService INSTANCE = new RptTplOpenService();
    private static final HRBaseServiceHelper SUM_REPORT_HELPER = HRBaseServiceHelper.create("soehrr_sumlargedetail");
    private static final HRBaseServiceHelper UNI_SIGN_HELPER = HRBaseServiceHelper.create("soehrr_rpttplunisign");

    public static RptTplOpenService getInstance() {
        return INSTANCE;
    }

    /** Template number to its configuration (headrownum, colnums, tplarea), for the report's detail-file templates. */
    public Map<String, DynamicObject> getRptTplUniSign(long sumReportId) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        DynamicObject sumReport = SUM_REPORT_HELPER.loadSingle(sumReportId);
        if (sumReport == null) {
            return result;
        }
        Set<String> numbers = sumReport.getDynamicObjectCollection("fileentryentity").stream()
                .map(file -> file.getString("rpttplnum")).collect(Collectors.toSet());
        for (DynamicObject conf : UNI_SIGN_HELPER.query("rpttplnum,headrownum,colnums,tplarea",
                new QFilter[]{new QFilter("rpttplnum", QCP.in, numbers)})) {
            result.put(conf.getString("rpttplnum"), conf);
        }
        return result;
    }

    /** Template number to the column just right of its detail area. */
    public Map<String, Integer> getRptTplEndColCount(long sumReportId) {
        Map<String, Integer> result = new LinkedHashMap<>();
        getRptTplArea(sumReportId).forEach((number, area) -> {
            String[] parts = area.split(":");
            result.put(number, Integer.parseInt(parts[1]) + Integer.parseInt(parts[3]));
        });
        return result;
    }

    /** Template number to its detail area. */
    public Map<String, String> getRptTplArea(long sumReportId) {
        Map<String, String> result = new LinkedHashMap<>();
        getRptTplUniSign(sumReportId).forEach((number, conf) -> {
            if (HRStringUtils.isNotEmpty(conf.getString("tplarea"))) {
                result.put(number, conf.getString("tplarea"));
            }
        });
        return result;
    }
}
