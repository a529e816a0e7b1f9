/*
 * Each key has its own record store, and both load and save open it, use record 1 and close it
 * within the call, so nothing stays open between calls. Failures are printed, and load then gives
 * null, the same result as when nothing was stored.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * One text value a key, kept as the first record of the record store named by the key.
 */
public final class Storage {

    private Storage() {
    }

    /**
     * Gives null when nothing is stored.
     */
    public static String load(String key) {
        SaveStore store = new SaveStore();
        try {
            store.openStore(key);
            String value = store.hasValue(1) ? store.getValue(1) : null;
            store.closeStore();
            return value;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void save(String value, String key) {
        SaveStore store = new SaveStore();
        try {
            store.openStore(key);
            store.setValue(1, value);
            store.closeStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
