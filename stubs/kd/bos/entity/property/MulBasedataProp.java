// Stand-in for the host platform: a multi-select base-data field; each row holds fbasedataid.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, rowType(name, baseEntityId));
    }

    private static EntityType rowType(String name, String baseEntityId) {
        EntityType type = new EntityType(name);
        type.addProperty(new FieldProp("id", Long.class));
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }
}
