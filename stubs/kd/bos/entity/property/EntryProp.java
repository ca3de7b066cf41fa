// Stand-in for the host platform: an entry collection, rows of their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class EntryProp implements IDataEntityProperty {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
