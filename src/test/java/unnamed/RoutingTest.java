package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs that route or act on the current screen, fired from the stand-in's "nav" screen: 4 timed
 * progress, 7 select, 8 info and 12 re-show, the soft keys (keys and touch) with 22 refresh, 211,
 * 220, 222, 227, and an id no factory knows. Each test ends on "nav".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoutingTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Navigation");
        Phone.waitFor("nav");
    }

    /** Chooses the item and waits for the detail screen, then goes Back to "nav". */
    private static void reachesDetail(String item) throws Exception {
        ServerPhone.chooseLabel(item);
        assertEquals("Detail items", ServerPhone.listTitle(Phone.waitFor("nav-detail")));
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    private static FormScreen dialog(String item) throws Exception {
        ServerPhone.chooseLabel(item);
        FormScreen dialog = ServerPhone.settle();
        assertEquals("Message Screen", dialog.screenName);
        return dialog;
    }

    @Test
    public void a_timedProgressThenNextScreen() throws Exception {
        ServerPhone.chooseLabel("Progress");
        Phone.waitFor("progressbar screen");
        Phone.waitFor("nav-detail");
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void b_selectKeyFiresTheFocusedItem() throws Exception {
        assertEquals("[Select, Back]", ServerPhone.softKeys(Phone.waitFor("nav")));
        ServerPhone.select(4); // Info
        Phone.press(-6); // Select (7)
        assertEquals("Screens and soft keys.", ServerPhone.message(ServerPhone.settle()));
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void c_infoDialogOkReshowsThePreviousScreen() throws Exception {
        FormScreen dialog = dialog("Info");
        assertEquals("Screens and soft keys.", ServerPhone.message(dialog));
        assertEquals("[OK]", ServerPhone.softKeys(dialog));
        Phone.press(-7); // OK (12)
        assertEquals("Navigation jobs", ServerPhone.listTitle(Phone.waitFor("nav")));
    }

    @Test
    public void d_optionsKeyOpensPopupAndRefreshFetchesAgain() throws Exception {
        ServerPhone.chooseLabel("Open");
        FormScreen detail = Phone.waitFor("nav-detail");
        assertEquals("[Info, Refresh, More, Back]", ServerPhone.softKeys(detail));
        Phone.press(-6); // Options
        assertTrue((Boolean) ServerPhone.field(detail.popup, PopupMenu.class, "open"));
        int before = ServerPhone.server.seen.size();
        Phone.press(ServerPhone.key(Canvas.DOWN));
        Phone.press(ServerPhone.key(Canvas.FIRE)); // Refresh (22)
        assertEquals("Detail items", ServerPhone.listTitle(ServerPhone.settle()));
        assertEquals(before + 1, ServerPhone.server.seen.size());
        assertEquals("detail", ServerPhone.server.last().message.elementAt(1));
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void e_touchOnSoftKeyBarActsAsTheKeys() throws Exception {
        ServerPhone.chooseLabel("Open");
        FormScreen detail = Phone.waitFor("nav-detail");
        int bar = detail.softKeyBar.getMenuIconHeight();
        ServerPhone.tap(5, detail.height - 2); // left: Options
        assertTrue((Boolean) ServerPhone.field(detail.popup, PopupMenu.class, "open"));
        int row = 5 * detail.softKeyBar.getTitleFont().getHeight() / 3;
        ServerPhone.tap(10, detail.height - bar - 2 * row - row / 2); // top row of three: Info
        assertEquals("The detail screen.", ServerPhone.message(ServerPhone.settle()));
        ServerPhone.tap(detail.width - 5, detail.height - 2); // right: OK
        Phone.waitFor("nav-detail");
        ServerPhone.tap(detail.width - 5, detail.height - 2); // right: Back
        Phone.waitFor("nav");
    }

    @Test
    public void f_reRouteByActionId() throws Exception {
        reachesDetail("Re-route");
    }

    @Test
    public void g_routeByServiceVersion() throws Exception {
        reachesDetail("By version");
    }

    @Test
    public void h_routeByActivation() throws Exception {
        reachesDetail("By activation"); // no "war" store: the DA screen
        RecordStoreManager.createStore("war"); // as an activation does
        assertEquals("This device is active.", ServerPhone.message(dialog("By activation")));
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void i_forwardTheChosenContentId() throws Exception {
        reachesDetail("Forward");
    }

    @Test
    public void j_idNoFactoryKnowsShowsConfigurationError() throws Exception {
        FormScreen dialog = dialog("Unknown");
        assertEquals("Error 255: Configuration Error :actionId not found for Action 999",
                ServerPhone.message(dialog));
        Phone.press(-7);
        Phone.waitFor("nav");
    }
}
