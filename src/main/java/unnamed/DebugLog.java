/*
 * Keeps an append-only list of debug strings in the DEBUG store under one fixed record id and
 * filter hash. The constructor seeds a header entry when the store cannot be opened. log reads the
 * list, appends one entry and writes the list back.
 */
package unnamed;

public final class DebugLog {
	private static String DEBUG_KEY = "DEBUG";
	private TypedVector steps = new TypedVector();
	private static long FILTER_HASH = Math.abs("FILTER".hashCode());
	public static DebugLog instance = new DebugLog();

	private DebugLog() {
		if (!RecordStoreManager.openStore(DEBUG_KEY)) {
			steps.addElement("DEBUG STEPS");
			RecordStoreManager.saveRecordWithId(DEBUG_KEY, 100100, FILTER_HASH, steps);
		}
	}

	public final void log(String after_value) {
		if (RecordStoreManager.openStore(DEBUG_KEY)) {
			TypedVector stored = RecordStoreManager.getRecords(DEBUG_KEY, FILTER_HASH);
			TypedVector entries = null;
			if (!stored.isNull(0)) {
				entries = stored.getVector(0);
			} else {
				entries = new TypedVector();
			}
			entries.addElement(after_value);
			RecordStoreManager.saveRecordWithId(DEBUG_KEY, 100100, FILTER_HASH, entries);

		}

	}
}
