/*
 * Works on one open RecordStore at a time: openStore must come before the value calls and
 * closeStore after them, and the inventory methods run the whole open, read or write, close cycle
 * themselves. Values are stored as the bytes of their text and read back as text, and inventory
 * entries are parsed with Integer.parseInt. Record store errors in the inventory methods are
 * printed and swallowed, so a failed read returns the starting values.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Text values in MIDP record stores, where a value's id is its record id. The inventory is the
 * record store "Inventory", values 1 to 5: coins, time, alarm, run, freeze.
 */
public final class SaveStore {

    private static final String INVENTORY = "Inventory";

    // GameScreen's starting coins, for a first start with nothing stored.
    private static final int STARTING_COINS = 1000;

    private RecordStore store;

    public void openStore(String name) throws RecordStoreException {
        // The true argument creates the store when it does not exist, so a first start finds an
        // empty store.
        this.store = RecordStore.openRecordStore(name, true);
    }

    public boolean hasValue(int id) throws RecordStoreException {
        try {
            // Padding records added by setValue hold no data, and getRecord gives null for them,
            // so they count as not stored.
            return this.store.getRecord(id) != null;
        } catch (InvalidRecordIDException e) {
            return false;
        }
    }

    /**
     * Empty records are added until the id exists.
     */
    public void setValue(int id, String text) throws RecordStoreException {
        byte[] data = text.getBytes();
        // Record ids begin at 1 and grow by one with each add. For example, an empty store and id
        // 3 get empty records 1, 2 and 3 before record 3 is set.
        while (this.store.getNextRecordID() <= id) {
            this.store.addRecord(null, 0, 0);
        }
        this.store.setRecord(id, data, 0, data.length);
    }

    public String getValue(int id) throws RecordStoreException {
        return new String(this.store.getRecord(id));
    }

    public void closeStore() throws RecordStoreException {
        this.store.closeRecordStore();
        this.store = null;
    }

    /**
     * Gives {coins, time, alarm, run, freeze}; what was never stored has its starting value.
     */
    public int[] readInventory() {
        int[] inventory = { STARTING_COINS, 0, 0, 0, 0 };
        try {
            openStore(INVENTORY);
            for (int i = 0; i < inventory.length; i++) {
                if (hasValue(i + 1)) {
                    // Record i + 1 holds entry i, so record 2 is time.
                    inventory[i] = Integer.parseInt(getValue(i + 1));
                }
            }
            closeStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return inventory;
    }

    public void saveInventory(int coins, int time, int alarm, int run, int freeze) {
        int[] inventory = { coins, time, alarm, run, freeze };
        try {
            openStore(INVENTORY);
            for (int i = 0; i < inventory.length; i++) {
                setValue(i + 1, String.valueOf(inventory[i]));
            }
            closeStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
