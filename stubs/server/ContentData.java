// Stands for the server's screens and contents of the content jobs, reached from the
// services menu's "Content" item (21, content content/main): a list that fetches (21), fetches
// with orphan records (212), pages (203/204), fetches the installed services cache-first (41/42),
// checks earlier content (230), shows the saved items (206-208), a server-held list whose removal
// the server does (207 with NextActionId), a note form (210), deletes stores (23) and receives
// item updates inside a list; and shows from the phone's store (3) the kept news, which those updates
// change, and the note 210 saved. answer() stands for the server's side of the paging
// (currentpageno/pagesize → totalnoofpages), the services list (echoing dsdExistingServices) and
// the removal action RemoveContentAction.
package server;

import static server.ServerData.*;

import java.util.Hashtable;

import unnamed.AppSettings;
import unnamed.TylvCodec;
import unnamed.TypedVector;

final class ContentData {

    static void add(ServerData data, TypedVector screens) {
        TypedVector packets = v(
                packet(21, h("Screen Id", "clist", "Content Type", "cnews", "Content Id", "today")),
                packet(212, h("Screen Id", "clist", "Content Type", "cfolder", "Content Id", "main")),
                packet(203, h("page", "first", "Screen Id", "cpaged", "Server Action Name",
                        "GetContentAction.1", "Content Type", "cpages", "Content Id", "all")),
                packet(41, h("Screen Id", "crefresh", "Content Type", "ccache", "Content Id", "list")),
                packet(230, h("Previous Content Type", "services", "Previous Content Id", "main",
                        "NextActionId", "21", "Screen Id", "clist", "Content Type", "cnews",
                        "Content Id", "today", "errorMessage", "The services are not loaded.")),
                packet(230, h("Previous Content Type", "cnews", "Previous Content Id", "kept",
                        "errorMessage", "No news has been kept.")),
                packet(3, h("Screen Id", "csaved", "Content Type", "csaved", "Content Id", "csaved")),
                packet(21, h("Screen Id", "cremote", "Content Type", "cremote", "Content Id", "list")),
                packet(21, h("Screen Id", "cform", "Content Type", "cforms", "Content Id", "blank")),
                packet(23, h("cnews", String.valueOf(AppSettings.hashString("kept")), "cfolder", "",
                        "AfterRemoveActionId", "8", "INFO_HEADER", "Deleted",
                        "INFO_DESCRIPTION", "The kept items were deleted.")),
                packet(21, h("Screen Id", "clist", "Content Type", "cpush", "Content Id", "now")),
                packet(3, h("Screen Id", "clist", "Content Type", "cnews", "Content Id", "today",
                        "Error Message", "No news is kept.")),
                packet(3, h("Screen Id", "cform", "Content Type", "cnotes", "Content Id", "n1",
                        "Error Message", "No note is saved.")));
        TypedVector menu = v("Nothing here", "Content", v(
                item("Fetch news", "21"), item("Fetch folder", "212"), item("Paged list", "203"),
                item("Installed services", "41"), item("Check services", "230"),
                item("Check kept news", "230"), item("Saved items", "206-208"),
                item("Server list", "207"), item("Note", "210"), item("Delete kept", "23"),
                item("Pushed updates", "in-list updates"), item("Kept news", "The stored list (3)"),
                item("Saved note", "The stored note (3)")), null);
        screen(screens, "content", v("Select", packet(7, null)), v(v(i(3), list(0, packets))));
        screen(screens, "clist", v("Save", packet(206, h("Save Content Type", "csaved",
                "Required Action Params", "Identity,Content Id"))), body());
        screen(screens, "cpaged", v("Next", packet(204, h("page", "next", "Screen Id", "cpaged",
                "Server Action Name", "GetContentAction.1", "Content Type", "cpages", "Content Id", "all"))),
                body(), v("Prev", packet(204, h("page", "prev"))));
        screen(screens, "crefresh", v("Refresh", packet(42, h("Label", "Refreshing"))), body());
        screen(screens, "csaved", v("Remove", packet(207, h("Remove List Content Type", "csaved",
                "Remove List Content Id", "csaved", "Remove List Screen", "csaved",
                "Remove All Contents Screen", "content"))), body());
        screen(screens, "cremote", v("Remove", packet(207, h("getContentAfterConfirmation", "true",
                "NextActionId", "21", "Explicit Server Action Name", "RemoveContentAction.1",
                "Screen Id", "cremote", "Content Type", "cremote", "Content Id", "list"))), body());
        // FormPanel (10) with one TextInputWidget (2) "note", data index 0 of the form's data.
        byte[] note = TylvCodec.encode(v(i(0), s(1), i(0), "note", i(0), i(40), i(0), "Note", null));
        screen(screens, "cform", v("Save", packet(210, h("Storage_Content Type", "cnotes",
                "Storage_Content Id", "n1", "Next_Action Id_Add", "2"))),
                v(v(i(10), TylvCodec.encode(v(i(100), s(1), i(0), s(2), i(0), s(2), i(0),
                        v(v(i(2), note)))))));

        data.contents.put("content/main", v(v("content", "main", i(0), v(TylvCodec.encode(menu)))));
        data.contents.put("cnews/today", v(
                v("cnews", "today", i(0), v(listData("No news.", "Today", v(
                        news("a", "Monsoon", "Monsoon reaches the coast"),
                        news("b", "Markets", "Markets close higher"),
                        news("c", "Cricket", "Cricket team wins"))))),
                v("cnews", "kept", i(1), v(null, listData("No news has been kept.", "Kept", null))),
                v("cnews", "gone", i(2), v(listData("Gone", "Gone", null)))));
        data.contents.put("cfolder/main", v(
                v("cfolder", "main", i(1), v(listData("Empty folder", "Folder",
                        v(news("a", "Ant", "Ant"), news("b", "Bee", "Bee"))))),
                v("Orphancfolder", "main", i(1), v(listData(null, "", v(news("b", "Bee", "Bee (new)"))))),
                v("Orphancfolder", "main", i(1), v(listData(null, "", v(news("c", "Cat", "Cat")))))));
        data.contents.put("cpush/now", v(
                v("cpush", "now", i(2), v(listData("Updates received.", "Updates", null))),
                update("d", "Dam opens", 0), update("a", null, 1), update("b", "Markets (late)", 2)));
        data.contents.put("cremote/list", v(v("x", "X"), v("y", "Y"), v(null, "Notice")));
        data.contents.put("cforms/blank", v(v("cforms", "blank", i(2), v(TylvCodec.encode(
                v(v(v("Note", "Buy milk")), null))))));
    }

    /** The reply for the requests whose answer depends on the request; null for the others. */
    static TypedVector answer(ServerData data, Exchange.Request r) {
        if (!r.action.equals("RemoveContentAction") && !r.action.equals("GetContentAction")) {
            return null;
        }
        TypedVector m = r.message;
        Hashtable p = (Hashtable) m.elementAt(4);
        String key = m.getString(0) + "/" + m.getString(1);
        if (r.action.equals("RemoveContentAction")) {
            if (!key.equals("cremote/list")) { // the removal acts on the list the request names
                throw new Exchange.Fault(20101, "The requested content is not available.");
            }
            TypedVector kept = (TypedVector) data.contents.get(key);
            for (int k = 0; k < kept.size(); k++) {
                if (p.get("Identity").equals(kept.getVector(k).elementAt(0))) {
                    kept.removeElementAt(k);
                }
            }
            return remote(kept);
        }
        if (key.equals("cremote/list")) {
            return remote((TypedVector) data.contents.get(key));
        }
        if (key.equals("ccache/list")) {
            return v(v(v("ccache", "list", i(1), v(listData("None", "Installed: " + p.get("dsdExistingServices"),
                    v(news("s", "Services", "From the server")))))), h("totalnoofpages", "1"));
        }
        if (key.equals("cpages/all")) {
            int size = Integer.parseInt((String) p.get("pagesize"));
            int page = Integer.parseInt((String) p.get("currentpageno"));
            int all = 20;
            int pages = (all + size - 1) / size;
            TypedVector items = new TypedVector();
            for (int n = page * size + 1; n <= Math.min(all, (page + 1) * size); n++) {
                items.addElement(item("Item " + n, null));
            }
            // Each page is its own content, kept on the phone, so Back (Prev) shows the page before.
            return v(v(v("cpages", "page" + (page + 1), i(0), v(listData("No items", "Page " + (page + 1) + " of " + pages,
                    items)))), h("totalnoofpages", String.valueOf(pages)));
        }
        return null;
    }

    private static TypedVector remote(TypedVector kept) {
        TypedVector items = new TypedVector();
        for (int k = 0; k < kept.size(); k++) {
            TypedVector e = kept.getVector(k);
            items.addElement(v(e.elementAt(1), null, null, e.elementAt(0) == null ? h("kind", "notice")
                    : h("Identity", (String) e.elementAt(0))));
        }
        return v(v(v("cremote", "list", i(2), v(listData("Nothing left.", "On the server", items)))),
                h("totalnoofpages", "1"));
    }

    private static void screen(TypedVector screens, String name, TypedVector left, TypedVector body,
            TypedVector... right) {
        TypedVector keys = v(left, right.length > 0 ? right[0] : v("Back", packet(2, null)));
        screens.addElement(v(name, TylvCodec.encode(v(name, s(1), keys, v(v(i(9), label(name))), body,
                null))));
    }

    private static TypedVector body() {
        return v(v(i(3), list(0, null)));
    }

    private static byte[] listData(String message, String title, TypedVector items) {
        return TylvCodec.encode(v(message, title, items, null));
    }

    private static TypedVector news(String pk, String identity, String text) {
        return v(text, identity, null, h("Identity", identity, "detachedItemPk", pk,
                "primaryText", text, "secondaryText", identity, "Content Id", "today"));
    }

    /** An item update inside the list cnews/today: op 0 insert or replace, 1 remove, 2 replace. */
    private static TypedVector update(String pk, String text, int op) {
        return v(null, "update " + pk, i(0), v(v(s(0), "cnews", "today", s(0),
                v(text, null, null, h("detachedItemPk", pk)), s(op))));
    }
}
