package unnamed;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;


import server.StandInServer;

/**
 * Test helper for the transport jobs: starts the stand-in server, points the programs' HTTP at it
 * (http.proxyHost/http.proxyPort, as the README's start command does), starts the program and walks
 * its screens with key presses.
 */
final class ServerPhone {

    static StandInServer server;

    static void start() throws Exception {
        standIn();
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
    }

    /** A MIDlet with this JAD on the record stores of an earlier start (EarlierStart). */
    static void startAgain(String midlet, String jad) throws Exception {
        standIn();
        EarlierStart.startAgain(midlet, jad);
    }

    /** GprsApplication, the later version, on the stores of the program's earlier start, with the setup's device. */
    static void startGprsUpgraded(Class<? extends Runnable> device) throws Exception {
        EarlierStart.run(Phone.PROGRAM, "jad/ri.jad", "home", device);
        // GprsApplication has no HTTPS fallback: its HTTPS goes to the stand-in too, as the README's start does
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("javax.net.ssl.trustStore", StandInServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.KEY_STORE_PASSWORD);
        startAgain(Phone.GPRS, "jad/gprs.jad");
    }

    static void standIn() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    /** From the home list, "Services": the stand-in's screens (228), then its services screen. */
    static void openServices() throws Exception {
        choose(1);
        Phone.waitFor("services");
    }

    /** Moves the current screen's list to the item and presses FIRE. */
    static void choose(int index) throws Exception {
        select(index);
        Phone.press(key(Canvas.FIRE));
    }

    /** Moves the current screen's list to the item. */
    static void select(int index) throws Exception {
        ListWidget list = null;
        for (Widget w : ScreenNavigator.instance.currentScreen().components) {
            if (w instanceof ListWidget) {
                list = (ListWidget) w;
            }
        }
        Field sel = ListWidget.class.getDeclaredField("selectedIndex");
        sel.setAccessible(true);
        for (int i = 0; i < 20 && sel.getInt(list) != index; i++) {
            Phone.press(key(sel.getInt(list) < index ? Canvas.DOWN : Canvas.UP));
        }
    }

    /** choose(i) for the list item labelled text. */
    static void chooseLabel(String text) throws Exception {
        for (Widget w : ScreenNavigator.instance.currentScreen().components) {
            if (w instanceof ListWidget) {
                choose(java.util.Arrays.asList((String[]) field(w, ListWidget.class, "itemTexts")).indexOf(text));
            }
        }
    }

    static int key(int gameAction) {
        return MainCanvas.getInstance().getKeyCode(gameAction);
    }

    /** Presses the keys of the characters (digits are the phone's number keys). */
    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            Phone.press(c);
        }
    }

    /**
     * Types into the native TextBox the program shows (MicroEmulator's input method), after
     * deleting what it holds with its Delete command, then OK.
     */
    static void enterText(String text) throws Exception {
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 50 && !(d.getCurrent() instanceof javax.microedition.lcdui.TextBox); i++) {
            Thread.sleep(100);
        }
        for (int i = ((javax.microedition.lcdui.TextBox) d.getCurrent()).size(); i > 0; i--) {
            command(d, "Delete");
        }
        ((org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice()
                .getInputMethod()).clipboardPaste(text);
        command(d, "OK");
        Phone.handled();
    }

    private static void command(org.microemu.DisplayAccess d, String label) {
        for (Object o : d.getCurrentUI().getCommandsUI()) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.ui.CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                d.commandAction(c, d.getCurrent());
            }
        }
    }

    /** Leaves screens by their right soft key (Back, OK; Options → Back where it is Clear). */
    static void backTo(String screenName) throws Exception {
        for (int i = 0; i < 10 && !screenName.equals(settle().screenName); i++) {
            if (softKeys(settle()).endsWith("Clear]")) {
                Phone.press(-6);
                Phone.press(key(Canvas.DOWN));
                Phone.press(key(Canvas.FIRE));
            } else {
                Phone.press(-7);
            }
        }
        Phone.waitFor(screenName);
    }

    /** Touches the screen at x, y and lifts the finger. */
    static void tap(int x, int y) throws InterruptedException {
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.pointerPressed(x, y);
        d.pointerReleased(x, y);
        Phone.handled();
    }

    /** Waits for the next screen that is not the progress bar, and returns it. */
    static FormScreen settle() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            FormScreen s = ScreenNavigator.instance.currentScreen();
            if (s != null && !"progressbar screen".equals(s.screenName)) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("still in progress");
    }

    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The text the message screen shows, line by line joined with spaces. */
    static String message(FormScreen s) throws Exception {
        return String.join(" ", (String[]) field(s, MessageScreen.class, "lines"));
    }

    /** The soft key labels of a screen's popup menu. */
    static String softKeys(FormScreen s) throws Exception {
        return field(s.popup, PopupMenu.class, "labels").toString();
    }

    /** The item texts the screen's list shows. */
    static String shown(FormScreen s) throws Exception {
        for (Widget w : s.components) {
            if (w instanceof ListWidget) {
                return java.util.Arrays.asList((String[]) field(w, ListWidget.class, "itemTexts")).toString();
            }
        }
        return null;
    }

    /** The title the screen's list shows. */
    static String listTitle(FormScreen s) throws Exception {
        for (Widget w : s.components) {
            if (w instanceof ListWidget) {
                return (String) field(w, ListWidget.class, "title");
            }
        }
        return null;
    }

    /** From the services screen (or the GPRS check's services start), fires the item's packet and returns the dialog it leads to. */
    static FormScreen dialogOf(int item) throws Exception {
        for (int i = 0; i < 300 && !settle().screenName.startsWith("services"); i++) {
            Thread.sleep(100);
        }
        choose(item);
        FormScreen dialog = settle();
        org.junit.Assert.assertEquals("Message Screen", dialog.screenName);
        return dialog;
    }
}
