/*
 * Stand-in of the platform's QueryServiceHelper over the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryDB;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** The selected fields (joined by ",") of the first bill that matches every filter; null when none does. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        for (DynamicObject bill : MemoryDB.table(entityName).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(bill))) {
                DynamicObject row = new DynamicObject(entityName);
                for (String field : selectFields.split(",")) {
                    row.set(field.trim(), bill.get(field.trim()));
                }
                return row;
            }
        }
        return null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }
}
