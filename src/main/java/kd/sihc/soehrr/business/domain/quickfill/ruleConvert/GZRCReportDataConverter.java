/*
 * Marks each report row in place with three derived flags: joined within the reporting period,
 * retired, and left before the period end. Each check reads the row's own reference objects and
 * dates. It returns early when an input is missing or its id is not in the listed set, which
 * leaves the target field unset rather than writing "0". The checks run independently for each
 * row. isRetire and isThisYearRetire read the same labor-relation fields but write different
 * targets.
 */
package kd.sihc.soehrr.business.domain.quickfill.ruleConvert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter;

public class GZRCReportDataConverter implements IReportDataConverter {

    private static Log LOG =  LogFactory.getLog(GZRCReportDataConverter.class);

    /**
     * Property keys shared by the getters and setters below. They must match the row's field names
     * exactly, or getDate returns nothing and the checks return early.
     */
    private static String STR_EMPSTARTDATE = "empstartdate";
    private static String STR_WOORKENDDATE = "woorkenddate";
    private static String STR_STARTDATE = "startdate";
    private static String STR_ENDDATE = "enddate";

    @Override
    public void convert(List<DynamicObject> datas) {
        LOG.info("resourcestorage gztyruletranslate {} ,start at {}", datas.size(), System.currentTimeMillis());

        for (DynamicObject data : datas) {
            // 当年入职
            isThisYearEntry(data);
            // 是否已退休 有劳动关系
            isRetire(data);
            // 当年是否已退（离）休
            isThisYearRetire(data);
        }

        LOG.info("resourcestorage gztyruletranslate  end at {}",  System.currentTimeMillis());
    }


    /**
     * 	当年入职
     * @param dataEntity
     */
    private void isThisYearEntry(DynamicObject dataEntity) {
        DynamicObject variationType = dataEntity.getDynamicObject("variationtype");
        if (HRObjectUtils.isEmpty(variationType)){
            return;
        }
        long variationTypeId = variationType.getLong("id");
        // Only these three change-type ids can mark a row as a current-year entry.
        if( !(   (101060L == variationTypeId )
                ||  (101010L == variationTypeId)
                ||  (101230L == variationTypeId)) ) {
            return;
        }

        // 异动的到职日期在统计期间以内
        if (HRObjectUtils.isEmpty(dataEntity.getDate(STR_EMPSTARTDATE))
                ||HRObjectUtils.isEmpty(dataEntity.getDate(STR_STARTDATE))
                ||HRObjectUtils.isEmpty(dataEntity.getDate(STR_ENDDATE))
                || dataEntity.getDate(STR_EMPSTARTDATE).compareTo(dataEntity.getDate(STR_STARTDATE))<0
                || dataEntity.getDate(STR_EMPSTARTDATE).compareTo(dataEntity.getDate(STR_ENDDATE))>0){
            return;
        }
        // Reached only when empstartdate lies in [startdate, enddate] with both ends included. For
        // example, with a period 2024-01-01 to 2024-12-31, an empstartdate of 2024-12-31 passes
        // because compareTo returns 0.
        dataEntity.set("iscurrentinduction", "1");
    }

    /**
     * 	是否已退休 有劳动关系
     * @param dataentity
     */
    private void isRetire(DynamicObject dataentity) {
        DynamicObject laborrelType = dataentity.getDynamicObject("laborreltype");
        DynamicObject laborrelStatus = dataentity.getDynamicObject("laborrelstatus");
        if (HRObjectUtils.isEmpty(laborrelType)|| HRObjectUtils.isEmpty(laborrelStatus)) {
            return;
        }
        if (HRObjectUtils.isEmpty(dataentity.getDate(STR_WOORKENDDATE))
                ||HRObjectUtils.isEmpty(dataentity.getDate(STR_ENDDATE))
                || ! (1010L == laborrelType.getLong("id")
                && 1130L == laborrelStatus.getLong("id"))){
            return;
        }
        // retiredate is written whenever the type and status ids match, even when woorkenddate is
        // on or after enddate. Only the retire flag depends on the comparison below.
        dataentity.set("retiredate", dataentity.getDate(STR_WOORKENDDATE));

        // before is strict, so a woorkenddate equal to enddate does not set retire.
        if (dataentity.getDate(STR_WOORKENDDATE).before(dataentity.getDate(STR_ENDDATE))) {
            dataentity.set("retire", "1");
        }
    }

    /**
     * 当年是否已退（离）休
     * @param dataentity
     */
    private void isThisYearRetire(DynamicObject dataentity) {
        DynamicObject laborrelType = dataentity.getDynamicObject("laborreltype");
        DynamicObject laborrelStatus = dataentity.getDynamicObject("laborrelstatus");
        if (HRObjectUtils.isEmpty(laborrelType) || HRObjectUtils.isEmpty(laborrelStatus) ) {
            return;
        }
        if (HRObjectUtils.isEmpty(dataentity.getDate(STR_WOORKENDDATE))
                || HRObjectUtils.isEmpty(dataentity.getDate(STR_ENDDATE))
                || !(1010L == laborrelType.getLong("id")
                && (1080L == laborrelStatus.getLong("id")
                || 1130L == laborrelStatus.getLong("id")
                || 1160L == laborrelStatus.getLong("id")
                || 1170L == laborrelStatus.getLong("id")))){
            return;
        }
        // 离职日期早于统计截止日期
        if (dataentity.getDate(STR_WOORKENDDATE).before(dataentity.getDate(STR_ENDDATE))) {
            // Accepts status 1080, 1130, 1160 or 1170 with type 1010, a wider set than isRetire,
            // which takes only 1130. The comparison is strict before, so an equal date does not
            // set the flag.
            dataentity.set("isdepartdate", "1");
        }
    }


}
