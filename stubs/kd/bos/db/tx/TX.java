// Stand-in for the host platform's transactions over the in-memory store: "required" joins the open transaction
// or begins one.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

public class TX {
    private static final ThreadLocal<Scope> OPEN = new ThreadLocal<>();

    static final class Scope {
        Map<String, LinkedHashMap<Object, DynamicObject>> snapshot;
        int depth;
        boolean rollback;
    }

    public static TXHandle required() {
        return required("");
    }

    public static TXHandle required(String name) {
        Scope scope = OPEN.get();
        if (scope == null) {
            scope = new Scope();
            scope.snapshot = MemoryStore.get().snapshot();
            OPEN.set(scope);
        }
        scope.depth++;
        return new TXHandle(scope);
    }

    static void close(Scope scope) {
        if (--scope.depth > 0) {
            return;
        }
        OPEN.remove();
        if (scope.rollback) {
            MemoryStore.get().restore(scope.snapshot);
        }
    }
}
