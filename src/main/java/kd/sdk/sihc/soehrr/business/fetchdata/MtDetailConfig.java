/*
 * Carries the settings of one fill task's detail maintenance as a serializable bean whose private
 * fields are set and read through plain getters and setters with no checks.
 * AbstractReportDetailService keeps one instance and reads two things from it: the query entity,
 * resolved by name through getQueryEntityType, and the keys of the field mapping, which decide the
 * columns it queries. The Long fields, the strings and the collections stay null until set, while
 * existScene starts false. Nothing here checks that the fields agree with one another.
 */
package kd.sdk.sihc.soehrr.business.fetchdata;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;

/**
 * The settings that drive the maintenance of one fill task's detail rows: the task, its data period and strategy,
 * the query entity the data comes from, the list entity the rows go to, the field mapping and the conversion rules.
 */
public class MtDetailConfig implements Serializable {
    /**
     * Kept fixed so that the serialized form is not tied to the field layout; if fields are added
     * while this stays the same, older streams still load and leave the new fields at their
     * defaults.
     */
    private static final long serialVersionUID = 1L;
    private Long fillTaskId;
    private Date dataStartTime;
    private Date dataEndTime;
    private Long reportClassifyId;
    private String queryEntityName;
    private String gzListName;
    private Long adminOrgId;
    private Long collectTaskId;
    private Long dataStrategyId;
    /**
     * Keys are query fields. getQueryConfigFields keeps a key only when the part before its first
     * dot is a property of the query entity, so "a.b" is kept when "a" exists. It skips the key
     * "id" because it always puts "id" first itself.
     */
    private Map<String, String> fieldMapping;
    private List<Map<String, String>> droolsConfig;
    private String transMode;
    /**
     * A primitive, so a new config reports false until setExistScene is called.
     */
    private boolean existScene;
    private Long reportFilterId;

    /** The query entity named by queryEntityName. */
    public QueryEntityType getQueryEntityType() {
        // Looked up in the metadata cache on every call rather than stored, so a later
        // setQueryEntityName changes the result; the cast throws ClassCastException when the named
        // entity is not a QueryEntityType.
        return (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityName);
    }

    public Long getFillTaskId() {
        return fillTaskId;
    }

    public void setFillTaskId(Long fillTaskId) {
        this.fillTaskId = fillTaskId;
    }

    public Date getDataStartTime() {
        return dataStartTime;
    }

    public void setDataStartTime(Date dataStartTime) {
        this.dataStartTime = dataStartTime;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public Long getReportClassifyId() {
        return reportClassifyId;
    }

    public void setReportClassifyId(Long reportClassifyId) {
        this.reportClassifyId = reportClassifyId;
    }

    public String getQueryEntityName() {
        return queryEntityName;
    }

    public void setQueryEntityName(String queryEntityName) {
        this.queryEntityName = queryEntityName;
    }

    public String getGzListName() {
        return gzListName;
    }

    public void setGzListName(String gzListName) {
        this.gzListName = gzListName;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getCollectTaskId() {
        return collectTaskId;
    }

    public void setCollectTaskId(Long collectTaskId) {
        this.collectTaskId = collectTaskId;
    }

    public Long getDataStrategyId() {
        return dataStrategyId;
    }

    public void setDataStrategyId(Long dataStrategyId) {
        this.dataStrategyId = dataStrategyId;
    }

    /**
     * Returns the map itself, not a copy, so changes made by a caller show up in this config and
     * in the fields that getQueryConfigFields derives from it.
     */
    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(Map<String, String> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public List<Map<String, String>> getDroolsConfig() {
        return droolsConfig;
    }

    public void setDroolsConfig(List<Map<String, String>> droolsConfig) {
        this.droolsConfig = droolsConfig;
    }

    public String getTransMode() {
        return transMode;
    }

    public void setTransMode(String transMode) {
        this.transMode = transMode;
    }

    public boolean isExistScene() {
        return existScene;
    }

    public void setExistScene(boolean existScene) {
        this.existScene = existScene;
    }

    public Long getReportFilterId() {
        return reportFilterId;
    }

    public void setReportFilterId(Long reportFilterId) {
        this.reportFilterId = reportFilterId;
    }

    @Override
    public String toString() {
        // Prints every field, the whole mapping and rule list included, so the output grows with
        // the size of the mapping.
        return "MtDetailConfig{fillTaskId=" + fillTaskId + ", dataStartTime=" + dataStartTime + ", dataEndTime="
                + dataEndTime + ", reportClassifyId=" + reportClassifyId + ", queryEntityName=" + queryEntityName
                + ", gzListName=" + gzListName + ", adminOrgId=" + adminOrgId + ", collectTaskId=" + collectTaskId
                + ", dataStrategyId=" + dataStrategyId + ", fieldMapping=" + fieldMapping + ", droolsConfig="
                + droolsConfig + ", transMode=" + transMode + ", existScene=" + existScene + ", reportFilterId="
                + reportFilterId + '}';
    }
}
