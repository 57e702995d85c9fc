package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.StandInServer;

/**
 * The account services (action 200, Service Id 1-9) and the user id (216), run from the
 * stand-in's category list in order, with the PINs and card typed into their forms: user id,
 * activation and PIN login, login, PIN change (and the same PIN refused), registration with the
 * ULC, sync, save / upload / delete a card, and termination to its success screen. The sign-in
 * stand-in keeps each PIN verifier (SHA-1 of salt and PIN) as the MAC key of later requests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

    /** The category list, as the program names it after 216: set once it shows. */
    static String LIST;

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        openAccount();
    }

    /** From the services menu, "Account" (216): the category list, past the alert riding on it. */
    static void openAccount() throws Exception {
        ServerPhone.chooseLabel("Account");
        for (int i = 0; i < 200 && LIST == null; i++) {
            String name = ServerPhone.settle().screenName;
            if (name.endsWith("categorylist screen")) {
                LIST = name;
            } else if ("Alert Screen".equals(name)) {
                Phone.press(-7); // Discard the alert the stand-in has for this user
            }
            Thread.sleep(100);
        }
    }

    /**
     * Chooses an item of the category list; with inputs, fills its form's fields in order (digits
     * keyed in, other text in the TextBox) and submits it. Returns the screen it leads to.
     */
    static FormScreen run(String label, String... inputs) throws Exception {
        ServerPhone.backTo(LIST);
        ServerPhone.chooseLabel(label);
        for (int k = 0; k < inputs.length; k++) {
            if (k > 0) {
                Phone.press(ServerPhone.key(Canvas.DOWN));
            }
            if (inputs[k].matches("[0-9]+")) {
                ServerPhone.type(inputs[k]);
            } else {
                Phone.press(ServerPhone.key(Canvas.FIRE));
                ServerPhone.enterText(inputs[k]);
            }
        }
        if (inputs.length > 0) {
            boolean menu = ServerPhone.softKeys(ServerPhone.settle()).endsWith("Clear]");
            Phone.press(-6); // Submit, or Options on a number field
            if (menu) {
                Phone.press(ServerPhone.key(Canvas.FIRE)); // Submit
            }
            }
        return ServerPhone.settle();
    }

    static byte[] verifier(String pin) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update((byte[]) DeviceInfo.deviceInfo.elementAt(3));
        return sha1.digest(pin.getBytes());
    }

    @Test
    public void a_userIdIsStoredAndTheCategoryListShown() throws Exception {
        Phone.waitFor(LIST);
        assertEquals("1001", RecordStoreManager.getRecord("User_Id_Store", 1).getString(0));
        assertEquals("9800000001", RecordStoreManager.getRecord("mobile_no_store", 1).getString(0));
        assertEquals(LIST, RecordStoreManager.getRecord("startupscreen",
                AppSettings.hashString("startupscreen")).getString(0));
        assertEquals(1001L, AppSettings.userId);
    }

    @Test
    public void b_activationMakesTheDeviceThenLogsInWithThePinVerifier() throws Exception {
        int before = ServerPhone.server.seen.size();
        assertEquals(LIST, run("Activate", "2468").screenName);
        StandInServer.Seen activation = (StandInServer.Seen) ServerPhone.server.seen.elementAt(before);
        assertEquals("otac", activation.macKey);
        assertArrayEquals(verifier("2468"), activation.message.getBytes(1));
        assertEquals("verifier", ServerPhone.server.last().macKey); // the PIN login
        assertEquals(1, RecordStoreManager.getRecord("war", 1).getInt(0));
        assertEquals(2, DeviceInfo.getStatus());
    }

    @Test
    public void c_loginWithThePin() throws Exception {
        assertEquals(LIST, run("Log in", "2468").screenName);
        assertEquals(0L, ServerPhone.server.last().status);
        assertEquals(2, DeviceInfo.getStatus());
    }

    @Test
    public void d_changePinThenLogsInWithTheNewOne() throws Exception {
        byte[] salt = (byte[]) DeviceInfo.deviceInfo.elementAt(3);
        int before = ServerPhone.server.seen.size();
        assertEquals(LIST, run("Change PIN", "2468", "1357").screenName);
        assertEquals("verifier", ((StandInServer.Seen) ServerPhone.server.seen.elementAt(before)).macKey);
        assertTrue(salt != DeviceInfo.deviceInfo.elementAt(3));
        assertEquals("verifier", ServerPhone.server.last().macKey);
        assertEquals(2, DeviceInfo.getStatus());
    }

    @Test
    public void e_samePinIsRefusedWithError100() throws Exception {
        FormScreen dialog = run("Change PIN", "1357", "1357");
        assertEquals("Error 100: Old and new PIN can not be same", ServerPhone.message(dialog));
        Phone.press(-7);
    }

    @Test
    public void f_registrationWithTheUlc() throws Exception {
        int before = ServerPhone.server.seen.size();
        assertEquals(LIST, run("Register", "777777", "1357").screenName);
        assertEquals("ulc", ((StandInServer.Seen) ServerPhone.server.seen.elementAt(before)).macKey);
        assertEquals(2, DeviceInfo.getStatus());
    }

    @Test
    public void g_syncStoresProfileCardReceiptAndShowsTheSummary() throws Exception {
        assertEquals("sync summary screen", run("Sync").screenName);
        assertEquals("Asha", RecordStoreManager.getRecord("user_profile", 8000L).getString(0));
        assertNotNull(RecordStoreManager.getRecord("inst_obj", 7001L));
        assertNotNull(RecordStoreManager.getRecord("receipt", AppSettings.hashString("9001")));
        Phone.press(-7);
    }

    @Test
    public void h_saveUploadAndDeleteACard() throws Exception {
        assertEquals(LIST, run("Save card", "Visa", "1", "Asha", "4111111111111111", "12/2030").screenName);
        assertEquals("Visa", RecordStoreManager.getRecord("inst_obj", 7002L).getString(3));
        FormScreen cards = run("Cards"); // 101: the list built from the instrument list store
        assertEquals("card list screen", cards.screenName);
        assertEquals("My cards", ServerPhone.listTitle(cards));
        assertEquals(LIST, run("Upload card", "5555").screenName); // the card Sync added
        assertEquals("0", RecordStoreManager.getRecord("instrument list", 7001L).getHashtable(3).get("Status"));
        assertEquals(LIST, run("Delete card").screenName);
        assertNull(RecordStoreManager.getRecord("inst_obj", 7001L));
    }

    @Test
    public void i_terminationWipesTheStoresAndShowsItsSuccessScreen() throws Exception {
        assertEquals("terminate successful screen", run("Terminate", "1357").screenName);
        assertNull(RecordStoreManager.getRecord("device_info", 1));
    }
}
