package kd.fi.fr.enums;

import java.util.Locale;

/**
 * The write-back operations that a caller names in a row's "operation".
 */
public enum WriteBackOperateEnum {

    SUBMITVALIDATE, SUBMIT, UNSUBMIT, RECEIVE, CANCELRECEIVE;

    /** The value a caller sends: the constant's name in lower case. */
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
