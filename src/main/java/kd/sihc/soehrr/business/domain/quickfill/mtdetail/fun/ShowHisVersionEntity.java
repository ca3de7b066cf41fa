/*
 * Describes one data-set column that should show a value taken from a versioned entity. It records
 * which entity to read, which row column holds the id to match, which column to overwrite, which
 * entity fields to match on and read, and optional parent and entry links for a second level. Two
 * constructors cover the single-level and the two-level case, and fluent setters adjust the rest.
 * Defaults match on "boid" and read "name", and the parent link also matches on "boid". Fields are
 * package-private, so code in the same package can read them without the getters.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fun;

/**
 * 多版本实体的某列显示对应的版本值
 */
public class ShowHisVersionEntity {
    /**
     * 多版本实体,例如hbss_customdata
     */
    String entityName;
    /**
     * 数据集中实体的ID,用于匹配版本，例如hrpi_empposorgrel.pkvalue,键为字段的别名
     */
    String listBoidName;
    /**
     * 数据集中展示字段
     */
    String listFieldName;

    /**
     * 条件字段名：比如boid，id等字段
     */
    String entityBoidName = "boid";

    /**
     * 取值字段名:比如number，name等字段
     */
    String entityFieldName = "name";

    /**
     * 第二级的父级
     */
    String parentEntityName;
    /**
     * Set only by the seven-argument constructor, together with parentEntityName, for the
     * second-level link; with the three-argument constructor it stays null.
     */
    String listParentIdName;
    /**
     * 字段的父级实体boid,比如dts_regavrelation[hrpi_empposorgrel.pkvalue = dts_regavrelation.id]
     */
    String parentEntityBoidName = "boid";

    /**
     * 字段的父级实体id，比如dts_regavpaid[entryentity.id = dts_regavpaid.regavid]
     */
    String entryEntityParentIdName;

    /**
     * 字段是否在主实体里
     */
    boolean isMainEntityField = false;

    /**
     * 真正的主数据字段名，比如bd_user的number或phone
     */
    String realMainEntityFieldName;

    /**
     * Single-level form: the parent and entry fields stay null, and the match and read fields keep
     * their defaults "boid" and "name".
     */
    public ShowHisVersionEntity(String entityName, String listBoidName, String listFieldName) {
        this.entityName = entityName;
        this.listBoidName = listBoidName;
        this.listFieldName = listFieldName;
    }

    /**
     * Two-level form: entityBoidName is always overwritten, even with null, while entityFieldName
     * and parentEntityBoidName keep their defaults and isMainEntityField stays false.
     */
    public ShowHisVersionEntity(String entityName, String listBoidName, String listFieldName, String parentEntityName, String listParentIdName, String entityBoidName, String entryEntityParentIdName) {
        this.entityName = entityName;
        this.listBoidName = listBoidName;
        this.listFieldName = listFieldName;
        this.parentEntityName = parentEntityName;
        this.listParentIdName = listParentIdName;
        this.entityBoidName = entityBoidName;
        this.entryEntityParentIdName = entryEntityParentIdName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getListBoidName() {
        return listBoidName;
    }

    public String getListFieldName() {
        return listFieldName;
    }

    public String getEntityFieldName() {
        return entityFieldName;
    }

    public String getEntityBoidName() {
        return entityBoidName;
    }

    public String getParentEntityName() {
        return parentEntityName;
    }

    public String getListParentIdName() {
        return listParentIdName;
    }

    public String getParentEntityBoidName() {
        return parentEntityBoidName;
    }

    public String getEntryEntityParentIdName() {
        return entryEntityParentIdName;
    }

    public boolean isMainEntityField() {
        return isMainEntityField;
    }

    public String getRealMainEntityFieldName() {
        return realMainEntityFieldName;
    }

    /**
     * Each setter returns this, so calls can be chained after construction, such as
     * setEntityFieldName then setMainEntityField(true).
     */
    public ShowHisVersionEntity setEntityFieldName(String entityFieldName) {
        this.entityFieldName = entityFieldName;
        return this;
    }

    public ShowHisVersionEntity setEntityBoidName(String entityBoidName) {
        this.entityBoidName = entityBoidName;
        return this;
    }

    public ShowHisVersionEntity setParentEntityBoidName(String parentEntityBoidName) {
        this.parentEntityBoidName = parentEntityBoidName;
        return this;
    }

    /**
     * Only entries marked true are kept by
     * ShowHisVersionEntityHelper.getMainEntityFieldListByBoidName.
     */
    public ShowHisVersionEntity setMainEntityField(boolean mainEntityField) {
        isMainEntityField = mainEntityField;
        return this;
    }

    public ShowHisVersionEntity setRealMainEntityFieldName(String realMainEntityFieldName) {
        this.realMainEntityFieldName = realMainEntityFieldName;
        return this;
    }

    @Override
    public String toString() {
        // All fields are printed, including nulls, which shows which constructor and setters
        // shaped the entry.
        return "ShowHisVersionEntity{" +
                "entityName='" + entityName + '\'' +
                ", listBoidName='" + listBoidName + '\'' +
                ", listFieldName='" + listFieldName + '\'' +
                ", entityBoidName='" + entityBoidName + '\'' +
                ", entityFieldName='" + entityFieldName + '\'' +
                ", parentEntityName='" + parentEntityName + '\'' +
                ", listParentIdName='" + listParentIdName + '\'' +
                ", parentEntityBoidName='" + parentEntityBoidName + '\'' +
                ", entryEntityParentIdName='" + entryEntityParentIdName + '\'' +
                ", isMainEntityField=" + isMainEntityField +
                ", realMainEntityFieldName='" + realMainEntityFieldName + '\'' +
                '}';
    }
}
