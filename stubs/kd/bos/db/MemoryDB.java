/*
 * Stand-in of the platform's database: the saved bills, held in memory by entity name and id. The
 * service helpers read and write it; TX takes and restores snapshots of it.
 */
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class MemoryDB {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private MemoryDB() {
    }

    /** The saved bills of one entity, by id. */
    public static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new ConcurrentHashMap<>());
    }

    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snapshot = new HashMap<>();
        TABLES.forEach((name, bills) -> snapshot.put(name, new HashMap<>(bills)));
        return snapshot;
    }

    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        snapshot.forEach((name, bills) -> table(name).putAll(bills));
    }
}
