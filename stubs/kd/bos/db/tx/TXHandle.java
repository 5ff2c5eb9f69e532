/*
 * Stand-in of the platform's transaction handle: it notes the in-memory store when it opens, and
 * closing a handle marked for rollback puts that state back.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDB;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot = MemoryDB.snapshot();
    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryDB.restore(snapshot);
        }
    }
}
