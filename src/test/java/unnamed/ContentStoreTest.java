package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Storing and removing local content from the stand-in's "Content" screen: save an item (206),
 * confirm removal (207: No, Yes, the server's removal, no Identity and a removal after it), remove
 * from the list (208), store a form entry (210), delete stores and records (23), and a save on a
 * full phone (180).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContentStoreTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Content");
        Phone.waitFor("content");
    }

    @Before
    public void backToContent() throws Exception {
        for (int i = 0; i < 5 && !"content".equals(ServerPhone.settle().screenName); i++) {
            Phone.press(-7);
        }
        Phone.waitFor("content");
    }

    private static FormScreen save(int item) throws Exception {
        Phone.waitFor("clist");
        ServerPhone.select(item);
        Phone.press(-6); // Save (206)
        return Phone.waitFor("Message Screen");
    }

    private static FormScreen confirmRemoval(String screen, int item) throws Exception {
        Phone.waitFor(screen);
        ServerPhone.select(item);
        Phone.press(-6); // Remove (207)
        FormScreen dialog = Phone.waitFor("Message Screen");
        return dialog;
    }

    @Test
    public void a_saveAppendsOrReplacesByIdentity() throws Exception {
        ContentTest.open("Fetch news", "clist");
        assertEquals("Monsoon has been successfully saved.", ServerPhone.message(save(0)));
        Phone.press(-7); // OK
        save(1);
        Phone.press(-7);
        save(0);
        Phone.press(-7);
        assertEquals("Monsoon reaches the coast,Markets close higher", ContentTest.items("csaved", "csaved"));
        assertNotNull(RecordStoreManager.getRecord("csaved", AppSettings.hashString("today")));
    }

    @Test
    public void b_removalAnsweredNoKeepsTheItem() throws Exception {
        ContentTest.open("Saved items", "csaved");
        FormScreen dialog = confirmRemoval("csaved", 0);
        assertEquals("Are you sure you want to remove?", ServerPhone.message(dialog));
        assertEquals("[Yes, No]", ServerPhone.softKeys(dialog));
        Phone.press(-7); // No (12)
        Phone.waitFor("csaved");
        assertEquals("Monsoon reaches the coast,Markets close higher", ContentTest.items("csaved", "csaved"));
    }

    @Test
    public void c_removalAnsweredYesRemovesTheItemAndTheLastPopsBack() throws Exception {
        ContentTest.open("Saved items", "csaved");
        confirmRemoval("csaved", 0);
        Phone.press(-6); // Yes (208)
        for (int i = 0; i < 50 && ContentTest.items("csaved", "csaved").indexOf(',') > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("Markets close higher", ContentTest.items("csaved", "csaved"));
        assertNull(RecordStoreManager.getRecord("csaved", AppSettings.hashString("today")));
        confirmRemoval("csaved", 0);
        Phone.press(-6);
        Phone.waitFor("content");
        assertNull(RecordStoreManager.getRecord("csaved", AppSettings.hashString("csaved")));
    }

    @Test
    public void d_removalWithNextActionIdIsDoneByTheServer() throws Exception {
        ContentTest.open("Server list", "cremote");
        confirmRemoval("cremote", 0);
        Phone.press(-6); // Yes: NextActionId 21 with the explicit server action
        for (int i = 0; i < 50 && !ServerPhone.server.last().path.startsWith("/tp/tpdevice/appvendor/RemoveContentAction.1.action"); i++) {
            Thread.sleep(100);
        }
        assertTrue(ServerPhone.server.last().path.startsWith("/tp/tpdevice/appvendor/RemoveContentAction.1.action"));
        FormScreen list = Phone.waitFor("cremote");
        assertEquals("[Y, Notice]", ServerPhone.shown(list));
    }

    @Test
    public void e_removalOfAnItemWithoutIdentityFindsNoDataThenTheNextRemovalNamesItsList() throws Exception {
        ContentTest.open("Server list", "cremote");
        assertEquals("No Data Found", ServerPhone.message(confirmRemoval("cremote", 1)));
        Phone.press(-7); // OK
        confirmRemoval("cremote", 0);
        Phone.press(-6); // Yes: the server removes Y from the list the request names
        for (int i = 0; i < 50 && !"[Notice]".equals(ServerPhone.shown(ServerPhone.settle())); i++) {
            Thread.sleep(100);
        }
        assertEquals("[Notice]", ServerPhone.shown(Phone.waitFor("cremote")));
        assertEquals("list", ServerPhone.server.last().message.elementAt(1));
    }

    @Test
    public void f_saveOnAFullPhoneShowsTheNoSpaceError() throws Exception {
        ContentTest.open("Fetch news", "clist");
        save(0);
        Phone.press(-7);
        RecordStoreImpl saved = (RecordStoreImpl) ((Hashtable) ServerPhone.field(MIDletBridge.getRecordStoreManager(),
                MemoryRecordStoreManager.class, "recordStores")).get("csaved");
        Object manager = ServerPhone.field(saved, RecordStoreImpl.class, "recordStoreManager");
        java.lang.reflect.Field f = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
        f.setAccessible(true);
        f.set(saved, new MemoryRecordStoreManager() { // the phone's storage is full
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            // The 180 "No space available…" is wrapped into the action's own failure (see report).
            assertEquals("Error 255: Failed to execute StoreContentAction", ServerPhone.message(save(1)));
            assertEquals("Monsoon reaches the coast", ContentTest.items("csaved", "csaved"));
        } finally {
            f.set(saved, manager);
        }
    }

    @Test
    public void g_formEntryIsStoredThenTheNextActionRuns() throws Exception {
        ContentTest.open("Note", "cform");
        Phone.press(-6); // Save (210), then Next_Action Id_Add 2 (back)
        Phone.waitFor("content");
        TypedVector entry = RecordStoreManager.getRecord("cnotes", AppSettings.hashString("n1"));
        TypedVector form = entry.getVector(3).getVector(0);
        assertEquals("Buy milk", WidgetBuilder.toDataSet(0, form.getVector(0)).getString(1));
        assertEquals("edit", form.getHashtable(1).get("STORAGE_OPERATION_TYPE"));
    }

    @Test
    public void h_deleteRemovesRecordsAndStoresThenRunsTheNextAction() throws Exception {
        ContentTest.open("Fetch folder", "clist");
        Phone.press(-7);
        ContentTest.open("Fetch news", "clist");
        Phone.press(-7);
        Phone.waitFor("content");
        ServerPhone.chooseLabel("Delete kept");
        assertEquals("The kept items were deleted.", ServerPhone.message(Phone.waitFor("Message Screen")));
        assertNull(RecordStoreManager.getRecord("cnews", AppSettings.hashString("kept")));
        assertNotNull(RecordStoreManager.getRecord("cnews", AppSettings.hashString("today")));
        assertFalse(RecordStoreManager.openStore("cfolder"));
    }
}
