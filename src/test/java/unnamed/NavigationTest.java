package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screen-to-screen jobs, fired from the stand-in's "nav" screen (services menu, "Navigation"):
 * 3 open, 2 back, the modal flag, 5 pop (and Back after a failed one), 107 pop to a content (else by
 * name, past a stacked screen with none) and 104 transaction home. Each test ends on "nav".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        toNav();
    }

    private static void toNav() throws Exception {
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Navigation");
        Phone.waitFor("nav");
    }

    private static FormScreen open(String item, String screen) throws Exception {
        ServerPhone.chooseLabel(item);
        return Phone.waitFor(screen);
    }

    /** Opens the soft-key popup ("Options") and fires its row. */
    private static void option(int row) throws Exception {
        Phone.press(-6);
        for (int i = 0; i < row; i++) {
            Phone.press(ServerPhone.key(Canvas.DOWN));
        }
        Phone.press(ServerPhone.key(Canvas.FIRE));
    }

    @Test
    public void a_openTakesContentFromServerThenStoreElseBundle() throws Exception {
        int before = ServerPhone.server.seen.size();
        assertEquals("Detail items", ServerPhone.listTitle(open("Open", "nav-detail")));
        assertEquals(before + 1, ServerPhone.server.seen.size()); // fetched (21)
        Phone.press(-7);
        Phone.waitFor("nav");
        assertEquals("Detail items", ServerPhone.listTitle(open("Open", "nav-detail")));
        Phone.press(-7);
        Phone.waitFor("nav");
        assertEquals("Menu", ServerPhone.listTitle(open("Open bundled", "nav-detail")));
        assertEquals(before + 1, ServerPhone.server.seen.size()); // store, then startup_main.cnt
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void b_backReloadsContentExceptLayoutTwo() throws Exception {
        open("Open", "nav-detail");
        Phone.press(-7);
        assertEquals("Navigation jobs", ServerPhone.listTitle(Phone.waitFor("nav")));
        Phone.press(-7);
        // layout type 2: neither reset when left nor reloaded
        assertEquals("Services", ServerPhone.listTitle(Phone.waitFor("services")));
        Phone.press(-7);
        Phone.waitFor("home");
        toNav();
    }

    @Test
    public void c_screenThatIsNotModalIsNotKeptForBack() throws Exception {
        open("Plain", "nav-plain");
        option(0); // Open
        Phone.waitFor("nav-detail");
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void d_popToScreenWithContent() throws Exception {
        open("Open", "nav-detail");
        option(2); // More
        Phone.waitFor("nav-plain");
        option(1); // Return (107)
        assertEquals("Detail items", ServerPhone.listTitle(Phone.waitFor("nav-detail")));
        Phone.press(-7);
        Phone.waitFor("nav");
    }

    @Test
    public void d_popToScreenWithContentPassesAStackedOneWithout() throws Exception {
        dispatch(3, "Screen Id", "login screen"); // bundled, shown with no content: no title or subtitle
        dispatch(3, "Screen Id", "nav-plain");
        dispatch(107, "Screen Id", "login screen", "Content Type", "nav", "Content Id", "detail");
        Phone.waitFor("login screen"); // no such content: popped to the screen by name
        dispatch(2);
        Phone.waitFor("nav");
    }

    private static void dispatch(int id, String... kv) throws Exception {
        Hashtable params = new Hashtable();
        for (int k = 0; k < kv.length; k += 2) {
            params.put(kv[k], kv[k + 1]);
        }
        RequestDispatcher.dispatch(id, params);
        Phone.handled();
    }

    @Test
    public void e_popToNamedScreen() throws Exception {
        open("Pop to services", "services");
        Phone.press(-7);
        Phone.waitFor("home");
        toNav();
    }

    @Test
    public void f_transactionHomeShowsHomeAndClearsTheStack() throws Exception {
        open("Home", "home");
        assertTrue(ScreenNavigator.instance.isStackEmpty());
        toNav();
    }

    @Test
    public void g_popToUnknownScreenShowsTheErrorThenBackGoesOn() throws Exception {
        ServerPhone.chooseLabel("Pop to nowhere");
        FormScreen dialog = ServerPhone.settle();
        assertEquals("Error 255: Screen Cannot be Shown. Please Contact Customer Support. 5",
                ServerPhone.message(dialog));
        Phone.press(-7); // OK
        Phone.waitFor("nav");
        Phone.press(-7); // Back: the screens are still there
        Phone.waitFor("services");
        ServerPhone.chooseLabel("Navigation");
        Phone.waitFor("nav");
    }
}
