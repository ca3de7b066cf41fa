// Stand-in for the host platform: a query entity, a main entity joined to related entities.
package kd.bos.entity;

import java.util.Map;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private final String mainEntity;
    private final Map<String, String> joins;

    /** joins: each related entity with its field that references the main entity's id. */
    public QueryEntityType(String name, String appId, String mainEntity, Map<String, String> joins) {
        super(name, appId);
        this.mainEntity = mainEntity;
        this.joins = joins;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public Map<String, String> getJoins() {
        return joins;
    }
}
