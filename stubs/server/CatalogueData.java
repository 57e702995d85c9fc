// Stands for the server's service catalogue (mini-apps): the catalogue's screens and contents
// (fetched with services by 228 from the services menu's "Catalogue" item), and its answers to the
// service actions the catalogue's items fire through GetContentAction: activate (223/43), deactivate
// (224/45), upgrade (44) and refresh (225). An activation's answer adds the service to the list the
// program names as its existing services (dsdExistingServicesType/Id) and marks it active in the
// catalogue; a deactivation undoes that, and the catalogue's list that 228 brings again lists the
// services as that phone's session holds them. The service record it adds carries what opens the
// service (the home list's action 3: its screen and content). Also says whether the device opens a
// browser (219): where the request names the GPRS channel.
package server;

import java.util.Hashtable;

import unnamed.TylvCodec;
import unnamed.TypedVector;

public final class CatalogueData {

    /** The parameters of the last catalogue request. */
    public static volatile Hashtable lastParams;

    /** The catalogue's screens and its menu, which 228 fetches with its lists. */
    private static TypedVector screens;
    private static byte[] menu;

    /** The catalogue menu's items: label → [packet, item]. */
    static void register() {
        TypedVector packets = new TypedVector();
        TypedVector items = new TypedVector();
        job(packets, items, "Services list", 3, h("Screen Id", "catalogue screen",
                "Content Type", "catalogue", "Content Id", "main"), h());
        job(packets, items, "Activate Cricket", 223, h("Content Type", "catalogue-activate",
                "Content Id", "cricket"), service("cricket", "INACTIVE"));
        job(packets, items, "Deactivate Cricket", 224, h("Content Type", "catalogue-deactivate",
                "Content Id", "cricket"), with(service("cricket", "ACTIVE"),
                "dsdServiceContentType", "catalogue", "dsdServiceContentId", "main"));
        job(packets, items, "Deactivate Chess", 224, h("Content Type", "catalogue-deactivate",
                "Content Id", "chess"), service("chess", "INACTIVE"));
        job(packets, items, "Activate Chess", 223, h("Content Type", "catalogue-activate",
                "Content Id", "chess"), service("chess", "INACTIVE"));
        job(packets, items, "Activate Games", 223, h("Content Type", "catalogue-activate",
                "Content Id", "games"), with(service("games", "INACTIVE"), "incompatibleService", "true"));
        job(packets, items, "Open Astro", 43, h("Content Type", "catalogue-activate",
                "Content Id", "astro"), service("astro", "INACTIVE"));
        job(packets, items, "Upgrade Astro", 44, h("Content Type", "catalogue-upgrade",
                "Content Id", "astro"), service("astro", "ACTIVE"));
        job(packets, items, "Disable Astro", 45, h("Content Type", "catalogue-deactivate",
                "Content Id", "astro"), service("astro", "ACTIVE"));
        job(packets, items, "Open Tennis", 43, h("Content Type", "catalogue-activate",
                "Content Id", "tennis"), service("tennis", "INACTIVE"));
        job(packets, items, "Find Cricket", 46, h("Screen Id", "catalogue info screen",
                "Content Type", "catalogue-info"), h("detachedItemPk", "Cricket"));
        job(packets, items, "Download Cricket", 219, h("Screen Id", "cat-downloadservice screen",
                "detachedItemPk", "cricket"), h());
        job(packets, items, "Upgrade application", 219, h("Screen Id", "cat-upgradeapplication screen"), h());
        job(packets, items, "Sign up", 48, h("extraURLParam", "&ref=catalogue"),
                h("mobileNo", "9800000001", "extraURLParamFromServer", "&channel=GPRS"));
        menu = TylvCodec.encode(v("No services", "Catalogue", items, null));

        TypedVector refresh = packet(225, h("Content Type", "catalogue", "Content Id", "main",
                "currentScreenId", "catalogue screen", "currentScreenContentId", "main",
                "currentScreenContentType", "catalogue"));
        screens = v(
                v("catalogue menu", screen("catalogue menu", "Catalogue", v(v("Select", packet(7, null)),
                        v("Back", packet(2, null))), 1, packets)),
                v("catalogue screen", screen("catalogue screen", "Services", v(v("Refresh", refresh),
                        v("Back", packet(2, null))), 0, null)),
                v("catalogue info screen", plainScreen("catalogue info screen", "About the service")),
                v("cat-download screen", plainScreen("cat-download screen", "Download")),
                v("cat-download message screen", plainScreen("cat-download message screen", "Download")),
                v("cat-upgrade screen", plainScreen("cat-upgrade screen", "Upgrade")),
                v("cat-upgrade message screen", plainScreen("cat-upgrade message screen", "Upgrade")));
    }

    /** The service actions' answers, and 228's for the catalogue (its menu); null for any other content. */
    static TypedVector answer(TypedVector m, Exchange.Session session) {
        String type = m.getString(0);
        String id = m.getString(1);
        if (type == null || !type.startsWith("catalogue")) {
            return null;
        }
        Hashtable p = (Hashtable) m.elementAt(4);
        lastParams = p;
        if (type.equals("catalogue") && id.equals("menu")) {
            // Extra contents: the catalogue's list, its services as this phone holds them (Quiz
            // active, unless the phone changed it), and a service's description (searched by 46).
            TypedVector services = new TypedVector();
            for (String name : new String[] { "Quiz", "Astro", "Chess", "Cricket", "Tennis" }) {
                String held = (String) session.services.get(name.toLowerCase());
                services.addElement(catalogueItem(name, held != null ? held
                        : name.equals("Quiz") ? "ACTIVE" : "INACTIVE"));
            }
            TypedVector extras = v(
                    v("catalogue", "main", TylvCodec.encode(content("catalogue", "main",
                            v(null, "Services", services, null)))),
                    v("catalogue-info", "cricket", TylvCodec.encode(content("catalogue-info", "cricket",
                            v("Live scores and news.", "Cricket", null, null)))));
            return v(v("catalogue", "menu", i(2), v(TylvCodec.encode(v(screens, extras, null)), menu)),
                    v("catalogue", "menu", i(1), v(null, menu)));
        }
        if (type.equals("catalogue") && id.equals("main") && p.get("existingServices") != null) {
            // 225: the services the program holds, with their statuses, and a new one offered.
            String held = (String) p.get("existingServices");
            String[] pks = held.split(",");
            String[] states = ((String) p.get("existingServicesStatus")).split(",");
            TypedVector services = new TypedVector();
            for (int k = 0; k < pks.length && pks[k].length() > 0; k++) {
                services.addElement(catalogueItem(Character.toUpperCase(pks[k].charAt(0)) + pks[k].substring(1),
                        states[k]));
            }
            if (("," + held).indexOf(",golf,") < 0) {
                services.addElement(catalogueItem("Golf", "INACTIVE"));
            }
            return v(v("catalogue", "main", i(1), v(TylvCodec.encode(v(null, "Services", services, null)))));
        }
        if (!type.startsWith("catalogue-")) {
            return null;
        }
        String store = (String) p.get("dsdExistingServicesType");
        String list = (String) p.get("dsdExistingServicesId");
        if (store == null || list == null) {
            throw new Exchange.Fault(20101, "The existing services are not named.");
        }
        String name = Character.toUpperCase(id.charAt(0)) + id.substring(1);
        boolean upgrade = type.endsWith("upgrade");
        boolean active = !type.endsWith("deactivate");
        session.services.put(id, active ? "ACTIVE" : "INACTIVE");
        // the record opens the service on the home list (action 3)
        TypedVector item = v(name, upgrade ? "Version 2" : active ? "Active service" : "Not active", null,
                with(service(id, active ? "ACTIVE" : "INACTIVE"), "Screen Id", id + " screen",
                        "Content Type", id, "Content Id", "home", "Client Action Id", "21"));
        TypedVector screens = v(v(id + " screen", plainScreen(id + " screen", name + (upgrade ? " 2" : ""))));
        TypedVector linked = v(v(id, "home", TylvCodec.encode(content(id, "home",
                v(null, name + (upgrade ? " 2" : ""), v(v("Today", upgrade ? "Version 2" : "Version 1", null,
                        h("detachedItemPk", id + "-today"))), null)))));
        TypedVector payload;
        if (type.endsWith("-activate")) {
            // [screens, linked contents, [existing services update, catalogue update]]; tennis's
            // existing-services update names an item the list doesn't hold (a replace).
            payload = v(screens, linked, v(update(store, list, item, id.equals("tennis") ? 2 : 0),
                    update("catalogue", "main", item, 2)));
        } else if (type.endsWith("-deactivate")) {
            payload = v(screens, linked, v(update(store, list, item, 1), update("catalogue", "main", item, 2)));
        } else {
            // 44: [existing services update (remove, then re-added in place), screens, linked contents]
            payload = v(v(update(store, list, item, 1)), screens, linked, null, null, null, null);
        }
        return v(v(type, id, i(2), v(TylvCodec.encode(payload))),
                content(id, "news", v(null, name + " news", v(v("Welcome", null, null,
                        h("detachedItemPk", id + "-news"))), null)));
    }

    /** [Short screen, store, item id, Short slot, item, Short op] */
    private static TypedVector update(String store, String id, TypedVector item, int op) {
        return v(s(0), store, id, s(0), item, s(op));
    }

    private static Hashtable service(String pk, String status) {
        String name = Character.toUpperCase(pk.charAt(0)) + pk.substring(1);
        return h("detachedItemPk", pk, "serviceStatus", status, "serviceName", name, "dsdAppVersion", "1",
                "dsdServiceContentType", pk, "dsdServiceContentId", "home",
                "serviceHomeScreenId", "home", "dsdExistingServicesType", "ri-startup",
                "dsdExistingServicesId", "main");
    }

    private static Hashtable with(Hashtable t, String... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            t.put(kv[k], kv[k + 1]);
        }
        return t;
    }

    private static TypedVector catalogueItem(String name, String status) {
        return v(name, status.equals("ACTIVE") ? "Active" : "Not active", null,
                service(name.toLowerCase(), status));
    }

    private static void job(TypedVector packets, TypedVector items, String label, int type,
            Hashtable params, Hashtable item) {
        packets.addElement(packet(type, params));
        items.addElement(v(label, null, null, item));
    }

    private static TypedVector content(String type, String id, TypedVector list) {
        return v(type, id, i(1), v(TylvCodec.encode(list)));
    }

    private static byte[] plainScreen(String name, String title) {
        return screen(name, title, v(v("Back", packet(2, null))), 0, null);
    }

    private static byte[] screen(String name, String title, TypedVector keys, int dataIndex,
            TypedVector packets) {
        return TylvCodec.encode(v(name, s(1), keys, v(v(i(9), TylvCodec.encode(v(i(0), s(0), i(-1), i(1), title)))),
                v(v(i(3), TylvCodec.encode(v(i(100), s(1), i(dataIndex), s(3), i(0), s(2), i(0), s(0),
                        i(0x555555), i(-1), null, packets, s(0))))), null));
    }

    private static TypedVector v(Object... o) {
        return ServerData.v(o);
    }

    private static Short s(int x) {
        return ServerData.s(x);
    }

    private static Integer i(int x) {
        return ServerData.i(x);
    }

    private static Hashtable h(String... kv) {
        return ServerData.h(kv);
    }

    private static TypedVector packet(int type, Hashtable params) {
        return ServerData.packet(type, params);
    }
}
