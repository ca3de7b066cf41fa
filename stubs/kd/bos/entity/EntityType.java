// Stand-in for the host platform: the type of a dynamic object (an entity or an entry row), read from the schema.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        properties.add(property);
    }

    /** Whether the primary key is a text (some host entities) rather than a long. */
    public boolean isTextPk() {
        IDataEntityProperty id = getProperty("id");
        return id != null && id.getPropertyType() == String.class;
    }

    @Override
    public String toString() {
        return name;
    }
}
