// Stand-in for the host platform: a data object of an entity, read and written by property name or dotted path.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.datastore.MemoryStore;

/**
 * A reference holds either the referenced object or its id; an id is resolved from the store when read.
 * {@code <ref>_id} reads a reference's id; a name that the type does not declare is held as a plain value.
 * Objects with the same entity and a set primary key are equal.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Rows held by the store: references are read without being cached on the row. */
    private transient boolean stored;

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(EntityMetadataCache.getDataEntityType(entityName));
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object pk = get("id");
        return pk == null && !type.isTextPk() ? Long.valueOf(0L) : pk;
    }

    /** Marks a row held by the store: its references are read without being cached on it. */
    public void markStored() {
        stored = true;
    }

    /** Whether the object holds a value under exactly this name. */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The value as held, with references not resolved. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Map<String, Object> getRawValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (property instanceof FieldProp) {
            return ((FieldProp) property).getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                return refId(values.get(head));
            }
            Object value = get(head);
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        if (name.endsWith("_id")) {
            return refId(values.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }

    private Object resolve(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (!(property instanceof BasedataProp) || value == null || value instanceof DynamicObject) {
            return value;
        }
        DynamicObject target = MemoryStore.get().find(((BasedataProp) property).getBaseEntityId(), value);
        if (target == null || stored) {
            return target;
        }
        target = target.copy();
        values.put(name, target);
        return target;
    }

    private static Object refId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && !values.containsKey(name) && name.indexOf('.') > 0) {
            Object head = get(name.substring(0, name.indexOf('.')));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(name.indexOf('.') + 1), value);
                return;
            }
        }
        if (property instanceof BasedataProp && value instanceof Number && ((Number) value).longValue() == 0L) {
            value = null;
        }
        if (value instanceof DynamicObjectCollection && property instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        }
        values.put(name, value);
    }

    /** The raw value for reading: a reference's id for typed getters, so no lookup is needed. */
    private Object scalar(String name) {
        return refId(type.getProperty(name) instanceof BasedataProp ? values.get(name) : get(name));
    }

    public String getString(String name) {
        Object value = scalar(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value);
    }

    public long getLong(String name) {
        return toNumber(scalar(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(scalar(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = scalar(name);
        return value == null ? null : new BigDecimal(toNumber(value).toString());
    }

    public boolean getBoolean(String name) {
        Object value = scalar(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        IDataEntityProperty property = type.getProperty(name);
        Object value = property instanceof EntryProp ? values.get(name) : get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value != null || name.indexOf('.') > 0) {
            return null;
        }
        EntityType itemType = property instanceof EntryProp ? ((EntryProp) property).getItemType() : new EntityType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** A deep copy: entry rows are copied, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType(), copy);
                for (DynamicObject row : source) {
                    rows.add(row.copy());
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            } else if (value instanceof Collection) {
                value = new java.util.ArrayList<>((Collection<?>) value);
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject)) {
            return false;
        }
        DynamicObject other = (DynamicObject) o;
        Object pk = values.get("id");
        return !isEmptyPk(pk) && type.getName().equals(other.type.getName()) && Objects.equals(pk, other.values.get("id"));
    }

    @Override
    public int hashCode() {
        Object pk = values.get("id");
        return isEmptyPk(pk) ? System.identityHashCode(this) : Objects.hash(type.getName(), pk);
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        values.forEach((k, v) -> text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ").append(k).append('=')
                .append(refId(v)));
        return text.append('}').toString();
    }
}
