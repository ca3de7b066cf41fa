// Stand-in for the host platform's HR data helper: reads and writes one entity in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * "query" forms return objects holding the selected fields and the id; "load" forms return whole objects.
 * "Original" forms return flat rows keyed by the select items, one per entry row when an entry field is selected.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** The stored rows that meet the filters, in store order. */
    protected List<DynamicObject> match(QFilter[] filters) {
        return MemoryStore.get().rows(entityName).stream().filter(row -> QFilter.matchAll(filters, row))
                .collect(Collectors.toList());
    }

    /** The select items of a comma-separated list, trimmed, blanks dropped. */
    public static List<String> selectItems(String selectFields) {
        return Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private DynamicObject project(DynamicObject row, List<String> items) {
        DynamicObject result = new DynamicObject(row.getDataEntityType());
        DynamicObject full = row.copy();
        result.set("id", full.getRaw("id"));
        for (String item : items) {
            String top = item.split("[.\\s]")[0];
            if (full.containsProperty(top)) {
                result.set(top, full.getRaw(top));
            }
        }
        return result;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        List<String> items = selectItems(selectFields);
        return match(filters).stream().map(row -> project(row, items)).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        DynamicObject row = MemoryStore.get().find(entityName, pk);
        return row == null ? null : project(row, selectItems(selectFields));
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        List<String[]> items = aliasedItems(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection(new EntityType(entityName), null);
        for (Object[] values : flatRows(match(filters), items)) {
            DynamicObject flat = result.addNew();
            for (int i = 0; i < values.length; i++) {
                flat.set(items.get(i)[items.get(i).length - 1], values[i]);
            }
        }
        return result;
    }

    /**
     * One row per match, and per entry row when a selected path runs through an entry (as a join gives); a column
     * is named by its alias ("path alias") or its path.
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return dataSet(match(filters), selectFields);
    }

    /** The select items of each object as a data set. */
    public static DataSet dataSet(List<DynamicObject> objects, String selectFields) {
        List<String[]> items = aliasedItems(selectFields);
        List<Object[]> rows = flatRows(objects, items);
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            final int column = i;
            Class<?> type = rows.stream().map(r -> r[column]).filter(v -> v != null).findFirst()
                    .<Class<?>>map(Object::getClass).orElse(String.class);
            fields[i] = new Field(items.get(i)[items.get(i).length - 1], items.get(i)[0], DataType.of(type));
        }
        return new MemoryDataSet(new RowMeta(fields), rows);
    }

    /** Each select item as {path} or {path, alias}. */
    private static List<String[]> aliasedItems(String selectFields) {
        return selectItems(selectFields).stream().map(i -> i.split("\\s+")).collect(Collectors.toList());
    }

    /** The values of the select items, one row per object and per entry row when a selected path runs through an entry. */
    private static List<Object[]> flatRows(List<DynamicObject> objects, List<String[]> items) {
        EntityType entityType = objects.isEmpty() ? new EntityType("") : objects.get(0).getDataEntityType();
        String entry = items.stream().map(i -> i[0].split("\\.")[0]).filter(top -> entityType.getProperty(top) instanceof EntryProp)
                .findFirst().orElse(null);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : objects) {
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty() ? Arrays.asList((DynamicObject) null) : entryRows) {
                rows.add(items.stream().map(item -> {
                    List<Object> values = entry == null || !item[0].startsWith(entry + ".") ? QFilter.pathValues(row, item[0])
                            : entryRow == null ? null : QFilter.pathValues(entryRow, item[0].substring(entry.length() + 1));
                    return values == null || values.isEmpty() ? null : values.get(0);
                }).toArray());
            }
        }
        return rows;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return match(filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::loadSingle).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    public DynamicObject loadSingle(Object pk) {
        DynamicObject row = MemoryStore.get().find(entityName, pk);
        return row == null ? null : row.copy();
    }

    /** Whole objects keyed by id. */
    public Map<Object, DynamicObject> loadMap(QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : loadDynamicObjectArray(filters)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !match(filters).isEmpty();
    }

    public int count(QFilter[] filters) {
        return match(filters).size();
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject obj = new DynamicObject(entityName);
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                obj.getDynamicObjectCollection(property.getName());
            }
        }
        return obj;
    }

    /** Inserts the object, or writes the fields it holds onto its stored row (as update does). */
    public Object saveOne(DynamicObject obj) {
        updateOne(obj);
        return obj;
    }

    public void save(DynamicObject[] objs) {
        Arrays.stream(objs).forEach(MemoryStore.get()::save);
    }

    public void updateOne(DynamicObject obj) {
        update(new DynamicObject[]{obj});
    }

    /** Writes the fields each object holds onto its stored row (an object from "query" holds only some). */
    public void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DynamicObject row = create(obj.getDataEntityType().getName()).loadSingle(obj.getPkValue());
            if (row != null) {
                row.getRawValues().putAll(obj.getRawValues());
            }
            MemoryStore.get().save(row == null ? obj : row);
        }
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> MemoryStore.get().delete(entityName, pk));
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        match(filters).forEach(row -> pks.add(row.getPkValue()));
        delete(pks.toArray());
    }
}
