/*
 * Stand-in of the platform's query filter, for "=" alone (the only comparison called here). A
 * property "entry.field" matches a bill that has such an entry row.
 */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject bill) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            return Objects.equals(bill.get(property), value);
        }
        Object rows = bill.get(property.substring(0, dot));
        String field = property.substring(dot + 1);
        return rows instanceof DynamicObjectCollection && ((DynamicObjectCollection) rows).stream()
                .anyMatch(row -> Objects.equals(row.get(field), value));
    }
}
