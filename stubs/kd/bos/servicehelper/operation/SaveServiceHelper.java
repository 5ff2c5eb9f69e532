/*
 * Stand-in of the platform's SaveServiceHelper over the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDB;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores a copy of each bill under its entity and id, and returns the saved bills. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            MemoryDB.table(bill.getEntityName()).put(bill.get("id"), bill.copy());
        }
        return dataEntities;
    }
}
