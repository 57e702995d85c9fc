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
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
    }

    /** From the home list, "Services": the stand-in's screens (228), then its services screen. */
    static void openServices() throws Exception {
        choose(1);
        Phone.waitFor("services");
    }

    /** Moves the current screen's list to the item and presses FIRE. */
    static void choose(int index) throws Exception {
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
        Phone.press(key(Canvas.FIRE));
    }

    static int key(int gameAction) {
        return MainCanvas.getInstance().getKeyCode(gameAction);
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

    /** The title the screen's list shows. */
    static String listTitle(FormScreen s) throws Exception {
        for (Widget w : s.components) {
            if (w instanceof ListWidget) {
                return (String) field(w, ListWidget.class, "title");
            }
        }
        return null;
    }
}
