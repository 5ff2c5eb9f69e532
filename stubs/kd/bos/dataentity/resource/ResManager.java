/*
 * Stand-in of the platform's ResManager: there are no resource bundles here, so each call returns
 * the default text it is given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
