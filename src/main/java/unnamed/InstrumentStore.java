/*
 * Stores payment instrument and receipt data as vectors in named record stores through
 * RecordStoreManager. Each record is keyed by an id plus a second number taken from a hash or
 * built from flag bits. saveInstruments saves the list entry at index 14 before
 * encryptInstrumentFields removes indexes 13 and 14, so that order matters. deleteInstrument
 * removes an instrument from inst_obj, from the instrument list and from its named list.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class InstrumentStore {

    /**
     * Replaces the first two byte arrays in element 3 of receipt[13] with their RSA ciphertext,
     * stores receipt[13], and then drops elements 14 and 13 from receipt. Element 14 goes first so
     * that removing it does not shift index 13.
     */
    public static final void encryptInstrumentFields(TypedVector receipt) {
        TypedVector res = null;
        TypedVector data = null;
        res = receipt.getVector(13);
        data = res.getVector(3);
        byte[] card = data.getBytes(0);
        byte[] cvv = data.getBytes(1);
        card = CryptoUtils.rsaEncrypt(card);
        cvv = CryptoUtils.rsaEncrypt(cvv);

        data.setElementAt(card, 0);
        data.setElementAt(cvv, 1);
        receipt.removeElementAt(14);
        receipt.removeElementAt(13);
        AppSettings.storeRecord(res);
    }

    public static final void saveInstrumentList(TypedVector receipt) {
        TypedVector res = null;
        res = receipt.getVector(14);
        // Element 2 names the list, and its absolute hash becomes the record's second key; element
        // 0 is the id.
        String rmsName = receipt.getString(2);
        RecordStoreManager.saveRecordWithId("instrument list", receipt
                .getLong(0),
                Math.abs(rmsName.hashCode()), res);
    }

    public static final TypedVector loadInstrument(String recId) {
        return RecordStoreManager.getRecord("inst_obj", Long.parseLong(recId));
    }

    public static final void saveInstrument(TypedVector receipt) {
        // Element 0 is a Long id and element 6 an Integer used as a shift. The second key is
        // 268435456 OR (1 << (value + 20)) OR 524288; with value 1 that gives 268435456 + 2097152
        // + 524288 = 271056896.
        long instId = ((Long) receipt.elementAt(0)).longValue();
        long currVal = ((Integer) receipt.elementAt(6)).longValue();
        long combo = 268435456L;
        long recId = combo;
        combo = 1 << (int) (currVal + 20);
        recId |= combo;
        recId |= 524288;
        try {
            // Element 10 always ends up as a table. A table is kept as it is. A string is stored
            // under ENCRYPTED_TX_ATTRIBUTES, and elements 9 and 8 are converted to dates. Anything
            // else becomes an empty table. Any failure is rethrown as ServiceException.
            Object val = receipt.getObject(10);
            Hashtable props = new Hashtable();
            if (val instanceof Hashtable) {
                Hashtable endProps = (Hashtable) val;
                props = endProps;
            } else {
                if (val instanceof String) {
                    String existingId = receipt.getString(10);
                    Date dt = parseDate(receipt.getString(9));
                    receipt.setElementAt(dt, 9);
                    dt = parseDate(receipt.getString(8));
                    receipt.setElementAt(dt, 8);
                    props.put("ENCRYPTED_TX_ATTRIBUTES", existingId);
                }
            }
            receipt.setElementAt(props, 10);
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }
        RecordStoreManager.saveRecordWithId("inst_obj", instId, recId, receipt);
    }

    /**
     * Reads a six-digit code: the first two digits get a 20 prefix for the year, the next two are
     * a 1-based month turned 0-based for Calendar, and the last two are the day. The time of day
     * stays as the current time, and null gives null.
     */
    private static Date parseDate(String code) {
        if (code != null) {
            Date date = null;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt("20"+code.substring(0, 2)));
            cal.set(Calendar.MONTH, Integer.parseInt(code.substring(2, 4)) - 1);
            cal.set(Calendar.DATE, Integer.parseInt(code.substring(4, 6)));
            date = cal.getTime();
            return date;
        } else {
            return null;
        }
    }

    public static final void saveInstruments(TypedVector rList) {
        saveInstrumentList(rList);
        encryptInstrumentFields(rList);
    }

    public static final boolean deleteInstrument(long instId) {
        // If the instrument can't be loaded, its list name stays null. The other two deletions run
        // only when the inst_obj record was deleted.
        String id = String.valueOf(instId);
        String instListName = null;
        try {
            TypedVector instrument = loadInstrument(id);
            instListName = instrument.getString(2);
        } catch (ServiceException ste) {
        }
        boolean ok = RecordStoreManager.deleteRecord("inst_obj", instId);
        if (ok) {
            RecordStoreManager.deleteRecord("instrument list", instId);
            RecordStoreManager.deleteRecord(instListName, AppSettings
                    .hashString(id));
        }
        return ok;
    }

    public static final void saveReceipt(TypedVector txData, TypedVector receipt) {
        // txData supplies the list key through the absolute hash of element 0 and the numeric id
        // through element 1.
        long hash = Math.abs(txData.getString(0).hashCode());
        RecordStoreManager.saveRecordWithId("receipt list", Long
                .parseLong(txData.getString(1)), hash, receipt);
    }

    public static final void addToInstrumentList(TypedVector instrument,
                                                 TypedVector rList) {
        String id = rList.getString(2);
        long hashId = Math.abs(id.hashCode());
        RecordStoreManager.saveRecordWithId("instrument list", rList.getLong(0), hashId,
                instrument);
    }
}
