// Stand-in for the host platform: a query entity, a main entity joined to related entities.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public QueryEntityType(String name, String appId) {
        super(name, appId);
    }
}
