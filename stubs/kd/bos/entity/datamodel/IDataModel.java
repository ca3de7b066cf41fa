// Stand-in for the host platform: the data model behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void beginInit();

    void endInit();
}
