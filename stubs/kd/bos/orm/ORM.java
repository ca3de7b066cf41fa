// Stand-in for the host platform's ORM over the in-memory store.
package kd.bos.orm;

import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * count ignores algoKey, and genLongId ignores entityName and takes its ids from one counter that
 * the whole store shares.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return HRBaseServiceHelper.create(entityName).count(filters);
    }

    public long genLongId(String entityName) {
        return MemoryStore.get().genId();
    }
}
