// Stand-in for the host platform's database: an in-memory store, one table per entity, rows keyed by their id.
package kd.bos.orm.datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Saved rows are detached copies whose references hold only ids; rows handed out are copies again, so a change
 * reaches the store only through save.
 */
public final class MemoryStore {
    private static final MemoryStore INSTANCE = new MemoryStore();
    private Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    public static MemoryStore get() {
        return INSTANCE;
    }

    public long genId() {
        return ids.incrementAndGet();
    }

    /** The live rows of an entity, in insertion order; callers copy what they hand out. */
    public synchronized List<DynamicObject> rows(String entityName) {
        return new ArrayList<>(table(entityName).values());
    }

    /** The live row with this primary key, or null. */
    public synchronized DynamicObject find(String entityName, Object pk) {
        return pk == null ? null : table(entityName).get(key(EntityMetadataCache.getDataEntityType(entityName), pk));
    }

    /** Inserts or replaces the object; ids that are 0 are assigned on the object itself and its entry rows. */
    public synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject row = obj.copy();
        detach(row);
        table(obj.getDataEntityType().getName()).put(key(obj.getDataEntityType(), obj.getPkValue()), row);
        return obj.getPkValue();
    }

    public synchronized boolean delete(String entityName, Object pk) {
        return table(entityName).remove(key(EntityMetadataCache.getDataEntityType(entityName), pk)) != null;
    }

    public synchronized void clear() {
        tables.clear();
    }

    public synchronized Map<String, LinkedHashMap<Object, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, rows) -> {
            LinkedHashMap<Object, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((pk, row) -> {
                DynamicObject rowCopy = row.copy();
                detach(rowCopy);
                rowsCopy.put(pk, rowCopy);
            });
            copy.put(name, rowsCopy);
        });
        return copy;
    }

    public synchronized void restore(Map<String, LinkedHashMap<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private LinkedHashMap<Object, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static Object key(EntityType type, Object pk) {
        if (type.isTextPk()) {
            return String.valueOf(pk);
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk).trim();
        return text.matches("-?\\d+") ? (Object) Long.parseLong(text) : text;
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.getRaw("id");
        if (!obj.getDataEntityType().isTextPk() && (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L))) {
            obj.set("id", genId());
        }
        for (Object value : obj.getRawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::assignIds);
            }
        }
    }

    /** Marks a row as held by the store and keeps only the ids of its references. */
    private static void detach(DynamicObject row) {
        row.markStored();
        for (Map.Entry<String, Object> entry : row.getRawValues().entrySet()) {
            IDataEntityProperty property = row.getDataEntityType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (property instanceof BasedataProp && value instanceof DynamicObject) {
                Object pk = ((DynamicObject) value).getPkValue();
                if (pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk)) {
                    entry.setValue(pk);
                }
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::detach);
            }
        }
    }
}
