// Stands for the server's navigation screens and their contents: "nav", a list whose items fire the
// navigation jobs (3 open, 4 timed progress, 8 info, 5 pop, 104 transaction home, 211 re-route,
// 220 route by version (3.0: 3; nextActionId: 8; "Life Style" 2.0: 204, then the paging 203),
// 222 route by activation, 227 forward, an id no factory knows); "nav-detail"
// (modal, four soft keys: Info 8, Refresh 22, More 3, Back 2) with the content nav/detail; and
// "nav-plain" (not modal: Open 3, Return 107, Back 2). Reached from the services menu's
// "Navigation" item (21, content nav/main).
package server;

import static server.ServerData.*;

import java.util.Hashtable;

import unnamed.TylvCodec;
import unnamed.TypedVector;

final class NavigationData {

    static void add(ServerData data, TypedVector screens) {
        TypedVector packets = v(
                packet(3, detail()),
                packet(3, h("Screen Id", "nav-detail", "Content Type", "startup", "Content Id", "main")),
                packet(3, h("Screen Id", "nav-plain")),
                packet(4, h("Next Screen Id", "nav-detail", "Content Type", "nav", "Content Id", "detail",
                        "Label", "Loading")),
                packet(8, h("INFO_HEADER", "Navigation", "INFO_DESCRIPTION", "Screens and soft keys.")),
                packet(5, h("Screen Id", "services")),
                packet(5, h("Screen Id", "nowhere")),
                packet(104, h("HomeScreen Id", "home", "HomeScreen Content Type", "startup",
                        "HomeScreen Content Id", "main")),
                packet(211, with(detail(), "ACTION_ID", "3")),
                packet(220, detail()),
                packet(220, h("nextActionId", "8", "INFO_HEADER", "Version", "INFO_DESCRIPTION",
                        "Routed by nextActionId.")),
                packet(220, with(detail(), "page", "first", "Server Action Name", "GetContentAction.1")),
                packet(222, h("DAScreen_ScreenID", "nav-detail", "DAScreen_ContentType", "nav",
                        "DAScreen_ContentID", "detail", "Next_ActionID", "8",
                        "INFO_HEADER", "Activation", "INFO_DESCRIPTION", "This device is active.")),
                packet(227, h("Screen Id", "nav-detail", "Content Type", "nav")),
                packet(999, null));
        TypedVector menu = v("Nothing here", "Navigation jobs", v(
                item("Open", "Content from the server"),
                item("Open bundled", "Content from the program"),
                item("Plain", "A screen not kept for Back"),
                item("Progress", "A timed bar"),
                item("Info", "A dialog"),
                item("Pop to services", "Unwind the screens"),
                item("Pop to nowhere", "A screen not shown"),
                item("Home", "Transaction home"),
                item("Re-route", "By ACTION_ID"),
                v("By version", "Service version", null, h("detachedItemPk", "nav", "dsdAppVersion", "3.0")),
                item("By next action", "nextActionId"),
                v("Other version", "Life Style 2.0, paged", null,
                        h("detachedItemPk", "Life Style", "dsdAppVersion", "2.0")),
                item("By activation", "Active device or not"),
                v("Forward", "The chosen content", null, h("Content Id", "detail")),
                item("Unknown", "An id no factory knows")), null);
        TypedVector nav = v("nav", s(1),
                v(v("Select", packet(7, null)), v("Back", packet(2, null))),
                v(v(i(9), label("Navigation"))),
                v(v(i(3), list(0, packets))),
                null);
        TypedVector detail = v("nav-detail", s(1),
                v(v("Info", packet(8, h("INFO_HEADER", "Detail", "INFO_DESCRIPTION", "The detail screen."))),
                        v("Refresh", packet(22, h("Label", "Refreshing"))),
                        v("More", packet(3, h("Screen Id", "nav-plain"))),
                        v("Back", packet(2, null))),
                v(v(i(9), label("Detail"))),
                v(v(i(3), list(0, null))),
                null);
        TypedVector plain = v("nav-plain", s(0),
                v(v("Open", packet(3, detail())),
                        v("Return", packet(107, detail())),
                        v("Back", packet(2, null))),
                v(v(i(9), label("Plain"))),
                null, null);
        screens.addElement(v("nav", TylvCodec.encode(nav)));
        screens.addElement(v("nav-detail", TylvCodec.encode(detail)));
        screens.addElement(v("nav-plain", TylvCodec.encode(plain)));
        // Both contents are stored on the phone (update type 1), so Back reloads them.
        data.contents.put("nav/main", v(v("nav", "main", i(1), v(TylvCodec.encode(menu)))));
        data.contents.put("nav/detail", v(v("nav", "detail", i(1), v(TylvCodec.encode(v(
                "Nothing here", "Detail items", v(
                        item("First", "One"),
                        item("Second", "Two")), null))))));
    }

    /** The detail screen with the content nav/detail. */
    private static Hashtable detail() {
        return h("Screen Id", "nav-detail", "Content Type", "nav", "Content Id", "detail");
    }

    private static Hashtable with(Hashtable t, String... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            t.put(kv[k], kv[k + 1]);
        }
        return t;
    }
}
