// Stand-in for the host platform: the type of a top-level entity, with the app it belongs to.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final String appId;

    public MainEntityType(String name, String appId) {
        super(name);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
