/*
 * Stand-in of the platform's BusinessDataServiceHelper over the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDB;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A copy of the saved bill, so that a change counts only once saved; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = MemoryDB.table(entityName).get(pk);
        return bill == null ? null : bill.copy();
    }
}
