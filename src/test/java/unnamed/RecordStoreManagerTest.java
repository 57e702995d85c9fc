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
}
