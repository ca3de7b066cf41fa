package kd.sihc.soehrr.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

/** Puts rows into the stand-in store for tests: field names and values in pairs. */
public final class TestRows {
    public static DynamicObject row(String entity, Object... fieldsAndValues) {
        return set(new DynamicObject(entity), fieldsAndValues);
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        return save(row(entity, fieldsAndValues));
    }

    public static DynamicObject save(DynamicObject row) {
        MemoryStore.get().save(row);
        return row;
    }

    /** Adds an entry or multi-select row to obj and returns obj. */
    public static DynamicObject entry(DynamicObject obj, String entry, Object... fieldsAndValues) {
        set(obj.getDynamicObjectCollection(entry).addNew(), fieldsAndValues);
        return obj;
    }

    private static DynamicObject set(DynamicObject obj, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return obj;
    }
}
