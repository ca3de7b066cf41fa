/*
 * Derives report code fields in place for each employee row, using its reference ids, names and
 * dates and static lookup tables that the static block fills once. convert passes every row to
 * convertGen, which sets each target field only when its source is present, so an absent source
 * leaves the field untouched. The age range comes from the whole years between birthday and the
 * row's end date. The province code comes from walking the administrative-division parent chain,
 * and the result is stored in a shared distributed cache so other rows and later calls can reuse
 * it.
 */
package kd.sihc.soehrr.business.domain.quickfill.ruleConvert;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter;

import org.apache.commons.lang3.tuple.Pair;

public class BtbrReportDataConverter implements IReportDataConverter {
    private Log LOG = LogFactory.getLog(BtbrReportDataConverter.class);
    /**
     * Keys are education ids written as decimal strings. An id that is not listed leaves
     * highesteducation unset.
     */
    private final static Map<String, String> educationMap = new HashMap(16);
    private final static Map<String, String> nationalityMap = new HashMap(16);
    /**
     * Each key is an inclusive [left, right] age bound. The ranges do not overlap, so at most one
     * entry matches a given age.
     */
    private final static Map<Pair<Integer, Integer>, String> agerangeMap = new HashMap(16);
    /**
     * Keys are name prefixes tested with startsWith against the root division's name. The short
     * form and the form ending in "市" map to the same code, so the iteration order of the HashMap
     * does not change the result.
     */
    private final static Map<String, String> topLevelDivisions = new HashMap(100);
    // admindivision id map
    private final static Map<String, String> cityMap = new HashMap<>();
    /**
     * Entries written by this class use keys of the form "TOPLEVELDIVISION-" plus the division id,
     * and they outlive a single convert call.
     */
    private static final DistributeSessionlessCache CITY_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    static {
        educationMap.put("1010","5");
        educationMap.put("1020","4");
        educationMap.put("1030","3");
        educationMap.put("1040","2");
        educationMap.put("1050","0");
        educationMap.put("1060","1");
        educationMap.put("1070","0");
        educationMap.put("1080","0");

        nationalityMap.put("1010","0");

        agerangeMap.put( Pair.of(0,35),  "10");//  35岁及以下
        agerangeMap.put( Pair.of(36,40),  "20");
        agerangeMap.put( Pair.of(41,45),  "30");
        agerangeMap.put( Pair.of(46,50),  "40");
        agerangeMap.put( Pair.of(51,54),  "50");
        agerangeMap.put( Pair.of(55,59),  "60");
        agerangeMap.put( Pair.of(60,200),  "70");

        topLevelDivisions.put("北京",	"0");
        topLevelDivisions.put("北京市",	"0");
        topLevelDivisions.put("天津",	"1");
        topLevelDivisions.put("天津市",	"1");
        topLevelDivisions.put("河北",	"2");
        topLevelDivisions.put("山西",	"3");
        topLevelDivisions.put("内蒙古",	"4");
        topLevelDivisions.put("辽宁",	"5");
        topLevelDivisions.put("吉林",	"6");
        topLevelDivisions.put("黑龙江",	"7");
        topLevelDivisions.put("上海",	"8");
        topLevelDivisions.put("上海市",	"8");
        topLevelDivisions.put("江苏",	"9");
        topLevelDivisions.put("浙江",	"10");
        topLevelDivisions.put("安徽",	"11");
        topLevelDivisions.put("福建",	"12");
        topLevelDivisions.put("江西",	"13");
        topLevelDivisions.put("山东",	"14");
        topLevelDivisions.put("河南",	"15");
        topLevelDivisions.put("湖北省",	"16");
        topLevelDivisions.put("湖南",	"17");
        topLevelDivisions.put("广东",	"18");
        topLevelDivisions.put("广西",	"19");
        topLevelDivisions.put("海南",	"20");
        topLevelDivisions.put("重庆",	"21");
        topLevelDivisions.put("重庆市",	"21");
        topLevelDivisions.put("四川",	"22");
        topLevelDivisions.put("贵州",	"23");
        topLevelDivisions.put("云南",	"24");
        topLevelDivisions.put("西藏",	"25");
        topLevelDivisions.put("陕西",	"26");
        topLevelDivisions.put("甘肃",	"27");
        topLevelDivisions.put("青海",	"28");
        topLevelDivisions.put("宁夏",	"29");
        topLevelDivisions.put("新疆",	"30");
        topLevelDivisions.put("港澳台",	"31");
        topLevelDivisions.put("境外地区",	"32");
    }

    @Override
    public void convert(List<DynamicObject> datas) {
        LOG.info("resourcestorage gereralruletranslate {} ,start at {}", datas.size(), System.currentTimeMillis());

        for (DynamicObject data : datas) {
            convertGen(data);
        }
        LOG.info("resourcestorage gereralruletranslate end at {}", System.currentTimeMillis());
    }

    private void convertGen(DynamicObject data) {
        // An id of 0 means no reference is set, and then folkhandle is left as it was. Id 1010
        // gives "0" and any other non-zero id gives "1". The political status check below follows
        // the same rule.
        if (data.getLong("folk.id") != 0) {
            data.set("folkhandle", data.getLong("folk.id") == 1010 ? "0" : "1");
        }

        if (data.getLong("politicalstatus.id") != 0) {
            data.set("politicalhandle", data.getLong("politicalstatus.id") == 1010 ? "0" : "1");
        }

        // With no education, getLong returns 0, and "0" is not a key, so nothing is written.
        String educationId = String.valueOf(data.getLong("education.id"));
        if (educationMap.containsKey(educationId)) {
            data.set("highesteducation", educationMap.get(educationId));
        }

        String degree = data.getString("degree.name");
        // matchDegree tests "学士", then "硕士", then "博士", and the first hit wins. So a name that
        // contains both "学士" and "硕士" gets "2".
        if (HRStringUtils.isNotEmpty(degree)){
            String matchDegree = matchDegree(degree);
            if (HRStringUtils.isNotEmpty(matchDegree)) {
                data.set("highestdegree", matchDegree);
            }
        }

        long nationality = data.getLong("nationality.id");
        // Any non-zero nationality id that is not in nationalityMap falls back to "3".
        if (nationality != 0){
            if (nationalityMap.containsKey(String.valueOf(nationality))){
                data.set("nationalityhandle", nationalityMap.get(String.valueOf(nationality)));
            } else {
                data.set("nationalityhandle", "3");
            }

        }

        Date endtime = data.getDate("enddate");
        Date birthday = data.getDate("birthday");

        if (Objects.nonNull(endtime) && Objects.nonNull(birthday)) {
            // Period.between counts only complete years between the local dates. For example,
            // birthday 1990-06-15 and end date 2025-06-14 give 34 years, which is code "10". An
            // end date of 2026-06-15 gives 36 years, which is "20". If the end date comes before
            // the birthday, years is negative, no range matches and agerange stays unset.
            Period period = Period.between(transDate(birthday), transDate(endtime));

            int years = period.getYears();
            agerangeMap.forEach((key, value) -> {
                if (years >= key.getLeft() && years <= key.getRight()) {
                    data.set("agerange", value);
                }
            });
        }

        // The workplace and its city must both be present, otherwise province is left untouched.
        if (Objects.nonNull(data.get("workplace")) && Objects.nonNull(data.get("workplace.city"))) {
            String adminDivisionId = data.getString("workplace.city.id");
            // 缓存中获取
            if (cityMap.containsKey(adminDivisionId)) {
                data.set("province", cityMap.get(adminDivisionId));
            } else {
                String cacheKey = "TOPLEVELDIVISION-" + adminDivisionId;
                // After a miss a non-empty lookup result is cached, so the "" returned on failure
                // is tried again. Later rows with the same city then skip the database walk.
                if (CITY_CACHE.contains(cacheKey)) {
                    data.set("province", CITY_CACHE.get(cacheKey));
                } else {
                    String provinceCode = getTopLevelDivisions(adminDivisionId);
                    if (HRStringUtils.isNotEmpty(provinceCode)) {
                        CITY_CACHE.put(cacheKey, provinceCode);
                    }
                    data.set("province", provinceCode);
                }
            }
        }
    }

    private String matchDegree(String degree) {
        if (degree.contains("学士")) {
            return "2";
        }
        if (degree.contains("硕士")) {
            return "1";
        }
        if (degree.contains("博士")) {
            return "0";
        }
        // Returning null makes the caller leave highestdegree unset.
        return null;
    }

    /**
     * Produces the province code. For country id "1000001" it walks to the root division and
     * matches that name's prefix. For the three listed country ids it returns "31", and for any
     * other country "32". It returns "" when no prefix matches or when any exception is thrown.
     */
    private String getTopLevelDivisions(String adminDivisionId) {
        try {
            LOG.info("resourcestorage gettopleveldivision for {},start at {}", adminDivisionId, System.currentTimeMillis());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_admindivision");
            DynamicObject admindivision = serviceHelper.loadSingle(adminDivisionId);

            String countryId = admindivision.getString("country.id");
            //中国台湾、中国香港、中国澳门,	台湾,香港,澳门
            List<String> gat = new ArrayList<>(3);
            gat.add("1000003");
            gat.add("1000004");
            gat.add("1000005");
            if (HRStringUtils.equals("1000001", countryId)) {
                DynamicObject parent = admindivision;
                // Each step loads the parent by primary key, so one load runs per level, and the
                // loop stops at the first division with no parent.
                while (Objects.nonNull(parent.getDynamicObject("parent"))) {
                    parent = serviceHelper.loadSingle(parent.getDynamicObject("parent").getPkValue());
                }
                String topName = parent.getString("name");
                for (Map.Entry<String, String> entry : topLevelDivisions.entrySet()) {
                    if (topName.startsWith(entry.getKey())) {
                        return entry.getValue();
                    }
                }
                // Reached only when the root's name starts with none of the keys in
                // topLevelDivisions.
                LOG.info("resourcestorage gettopleveldivision for {},end at {}", adminDivisionId, System.currentTimeMillis());
                return "";
            } else if (gat.contains(countryId)){
                LOG.info("resourcestorage gettopleveldivision for {},result is 31", adminDivisionId);
                return "31";
            } else {
                LOG.info("resourcestorage gettopleveldivision for {},result is 32", adminDivisionId);
                return "32";
            }

        } catch (Exception e) {
            // The failure is logged and swallowed, and the "" returned here is not cached by
            // convertGen, so a later row looks the city up again.
            LOG.error(e);
            return "";
        }
    }

    /**
     * Uses the JVM default time zone, so the local date, and with it an age near a birthday,
     * depends on the server's zone.
     */
    private LocalDate transDate(Date date) {
        Instant instant = date.toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, zoneId);
        return zonedDateTime.toLocalDate();
    }
}
