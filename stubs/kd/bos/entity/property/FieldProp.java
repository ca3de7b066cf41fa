// Stand-in for the host platform: a scalar field of an entity, typed by the schema.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Class<?> type;

    public FieldProp(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return type;
    }

    /** The value an unset field reads as. */
    public Object getDefaultValue() {
        if (type == Long.class) {
            return 0L;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Double.class) {
            return 0D;
        }
        return type == String.class ? "" : null;
    }

}
