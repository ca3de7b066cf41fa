// Stand-in for the host platform: the rows of an entry or of a multi-select field, or a list of query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final EntityType itemType;
    private final Object parent;

    public DynamicObjectCollection() {
        this(new EntityType(""), null);
    }

    public DynamicObjectCollection(EntityType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public EntityType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
