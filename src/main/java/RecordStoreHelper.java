import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * Every call opens and closes the store itself; errors are swallowed and show only in return
 * values.
 */
public final class RecordStoreHelper {


	/**
	 * Also returns true when the store already existed.
	 */
	public static final boolean createStore(String id) {
		try {
			RecordStore tempStore = RecordStore.openRecordStore(id,true);
			tempStore.closeRecordStore();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Tries to open the given RecordStore.
		 *
		 * @return true if the RecordStore is found, false otherwise
		 */
	public static final boolean storeExists(String id) {
		try {
			// With the create flag false a missing store throws, but any other error also reads as
			// missing.
			RecordStore tempStore = RecordStore.openRecordStore(id, false);
			tempStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

		/**
		 * Opens a RecordStore id.
		 *
		 * Appends the given Record to the store.
		 *
		 * Closes the RecordStore.
		 *
		 * @return the integer ID of the newly added record
		 */
	public static final int addRecord(String id, byte[] data) {
		// Stays -1 if anything fails.
		int recordID = -1;
		try {
			RecordStore tempStore = RecordStore.openRecordStore(id, false);
			recordID = tempStore.addRecord(data, 0, data.length);
			tempStore.closeRecordStore();
		} catch (Exception e) { }
		return recordID;
		}

		/**
		 * Opens the given RecordStore and replaces the record at the given
		 * position with the given data.
		 *
		 * @return true on success, false otherwise
		 */
	public static final boolean setRecord(String id, int recordId, byte[] data) {
		boolean success = false;
		try {
			RecordStore tempStore = RecordStore.openRecordStore(id, false);
			tempStore.setRecord(recordId, data, 0, data.length);
			tempStore.closeRecordStore();
			success = true;
		} catch (Exception e) { }
		return success;
	}

		/**
		 * Retrieves the bytes of a single record, given the record's id.
		 *
		 * @return the record data, or {-1} on failure
		 */
	public static final byte[] getRecord(String id, int recordId) {
		// The failure value is one byte long, so its length alone cannot tell it from a stored
		// single byte -1.
		byte[] data = new byte[]{-1};
		try {
			RecordStore tempStore = RecordStore.openRecordStore(id, false);
			data = new byte[tempStore.getRecordSize(recordId)];
			tempStore.getRecord(recordId, data, 0);
			tempStore.closeRecordStore();
		} catch (Exception e) {
			data = new byte[]{-1};
		}
		return data;
		}

	public static final DataInputStream openResource(String path) {
		try {
			// Returns null only when building the stream throws.
			return new DataInputStream((new Object()).getClass().getResourceAsStream(path));
		} catch (Exception e) {}
		return null;
	}
}
