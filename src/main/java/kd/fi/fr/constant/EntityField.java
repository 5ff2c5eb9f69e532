package kd.fi.fr.constant;

/**
 * Field names as the query services take them.
 */
public final class EntityField {

    private EntityField() {
    }

    /** The field names joined by ",". */
    public static String buildSelectField(String[] fields) {
        return String.join(",", fields);
    }
}
