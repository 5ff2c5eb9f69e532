/*
 * Stand-in of the platform's transaction manager over the in-memory store.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Opens a transaction of its own; closing it keeps or undoes the saves made since. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
