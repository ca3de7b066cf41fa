// Stand-in for the host platform: a form's data model over one data object; values set on the model are set on
// that object.
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * This stub ignores includeEntries and returns the same object; the platform uses true to load
     * entry rows too.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /**
     * Empty here; the platform suppresses change events until endInit.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /** Appends one row per value of the longest column. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = setter.getColumns().values().stream().mapToInt(List::size).max().orElse(0);
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, List<Object>> column : setter.getColumns().entrySet()) {
                if (i < column.getValue().size()) {
                    row.set(column.getKey(), column.getValue().get(i));
                }
            }
        }
    }
}
