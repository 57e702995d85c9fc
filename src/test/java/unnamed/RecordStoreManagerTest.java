package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreManagerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
    }

    @Test
    public void contentRecordIsReadBackByItsKey() {
        Hashtable params = new Hashtable();
        params.put("Screen Id", "home");
        TypedVector payload = new TypedVector();
        payload.addElement("About");
        payload.addElement(params);
        TypedVector record = new TypedVector();
        record.addElement("news");
        record.addElement("today");
        record.addElement(new Integer(1));
        record.addElement(payload);

        RecordStoreManager.saveRecord("news", AppSettings.hashString("today"), record);

        TypedVector read = RecordStoreManager.getRecord("news", AppSettings.hashString("today"));
        assertEquals(record, read);
        assertNull(RecordStoreManager.getRecord("news", AppSettings.hashString("yesterday")));
    }

    /** A table string of 255 bytes: its UTF length prefix holds 0xFF, the byte that ends a table. */
    @Test
    public void tableStringOf255BytesIsReadBack() {
        Hashtable params = new Hashtable();
        params.put("Text", new String(new char[255]).replace('\0', 'a'));
        TypedVector record = new TypedVector();
        record.addElement(params);
        record.addElement("After");

        RecordStoreManager.saveRecord("news", 1L, record);

        assertEquals(record, RecordStoreManager.getRecord("news", 1L));
    }
}
