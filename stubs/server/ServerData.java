// Stands for the server's data: the screens and contents it serves (in the program's screen and
// content record formats), its users (the sign-in stand-in's accounts with their OTAC, ULC and, once
// a device has activated, PIN verifier), the services it offers, and the ads and alerts it hands
// out in the piggyback reply. Small on purpose: what the programs need to run against it.
package server;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.TylvCodec;
import unnamed.TypedVector;

final class ServerData {

    /** A user of the sign-in stand-in. verifier = SHA1(salt ‖ PIN), set when a device activates. */
    static final class User {
        final long id;
        final String name;
        final String mobile;
        final String otac;
        final String ulc;
        byte[] verifier;
        boolean terminated;

        User(long id, String name, String mobile, String otac, String ulc) {
            this.id = id;
            this.name = name;
            this.mobile = mobile;
            this.otac = otac;
            this.ulc = ulc;
        }
    }

    final Vector users = new Vector();
    /** "type/id" → the content reply's records. */
    final Hashtable contents = new Hashtable();
    /** ads: each {Long time (ack), ad record}; alerts: {Long userId, alert entry}. */
    final Vector ads = new Vector();
    final Vector alerts = new Vector();
    final String downloadUrl = "http://www.appvendor.example/appvendordl/";

    ServerData(int port) {
        users.addElement(new User(1001L, "Asha", "9800000001", "4321", "777777"));
        users.addElement(new User(1002L, "Ravi", "9800000002", "8765", "555555"));

        // The services menu: a list whose items fire the transport jobs (21 over each scheme, 24
        // over HTTP and over a raw APN socket).
        TypedVector packets = v(
                packet(21, h("Screen Id", "news", "Content Type", "news", "Content Id", "today")),
                packet(21, h("Screen Id", "news", "Content Type", "news", "Content Id", "today",
                        "Comms Scheme", "HTTPS")),
                packet(21, h("Screen Id", "news", "Content Type", "news", "Content Id", "today",
                        "UsePKI", "true")),
                packet(24, gprs(null, "5000")),
                packet(24, gprs("socket://127.0.0.1:" + port, null)),
                packet(21, h("Screen Id", "news", "Content Type", "news", "Content Id", "archive")),
                packet(21, h("Screen Id", "forms", "Content Type", "forms", "Content Id", "menu")),
                packet(21, h("Screen Id", "phone", "Content Type", "phone", "Content Id", "main")),
                packet(21, h("Screen Id", "ads", "Content Type", "ads", "Content Id", "main")),
                packet(21, h("Screen Id", "content", "Content Type", "content", "Content Id", "main")),
                packet(21, h("Screen Id", "nav", "Content Type", "nav", "Content Id", "main")),
                packet(228, h("Screen Id", "catalogue menu", "Content Type", "catalogue", "Content Id", "menu")),
                packet(216, h("Label", "Account", "Client Action Id", "228")),
                packet(21, h("Screen Id", "news", "Content Type", "news", "Content Id", "today",
                        "Comms Scheme", "HTTPS_MAC")));
        TypedVector menu = v("No services", "Services", v(
                item("News", "Over HTTP"),
                item("Secure news", "Over HTTPS"),
                item("Encrypted news", "With the server's key"),
                item("GPRS check", "Over HTTP"),
                item("GPRS check (APN)", "Over a socket"),
                item("News archive", "Older news"),
                item("Forms", "Fields and checks"),
                item("Phone", "SMS, call, web, exit"),
                item("Ads and alerts", "Offers and messages"),
                item("Content", "Fetch, page, save, remove"),
                item("Navigation", "Screens and soft keys"),
                item("Catalogue", "Services to add"),
                v("Account", "Sign-in and payments", null, h("mobilenumber", "9800000001")),
                item("Signed news", "HTTPS with a MAC")), null);
        // A MAC'd request is offered only to a phone that holds a key (Actions): without one, the
        // menu ends before Signed news.
        TypedVector keyless = v(menu.elementAt(0), menu.elementAt(1), new TypedVector(), null);
        keyless.getVector(2).addAll(menu.getVector(2).subList(0, menu.getVector(2).size() - 1));
        TypedVector services = v("services", s(1),
                v(v("Select", packet(7, null)), v("Back", packet(2, null))),
                v(v(i(9), label("Services"))),
                v(v(i(3), list(1, packets))),
                null);
        // the same menu as the screen the GPRS check names for what follows it, the next start
        // included: with nothing stacked there, Exit in place of Back
        TypedVector servicesStart = v("services start", s(1),
                v(v("Select", packet(7, null)), v("Exit", packet(1, null))),
                services.elementAt(3), services.elementAt(4), null);
        TypedVector news = v("news", s(1),
                v(v("Back", packet(2, null))),
                v(v(i(9), label("News"))),
                v(v(i(3), list(0, null))),
                null);
        TypedVector screenList = v(
                v("services", TylvCodec.encode(services)),
                v("services start", TylvCodec.encode(servicesStart)),
                v("news", TylvCodec.encode(news)));
        FormsData.add(this, screenList);
        PhoneData.add(this, screenList);
        AdsData.add(this, screenList);
        ContentData.add(this, screenList);
        NavigationData.add(this, screenList);
        CatalogueData.register();
        AccountData.add(this, screenList);
        byte[] screens = TylvCodec.encode(v(screenList, null, null));
        // Record 0 carries the screens (fetched by 228, not stored); record 1 is the menu content.
        contents.put("services/main", v(
                v("services", "main", i(2), v(screens, TylvCodec.encode(menu))),
                v("services", "main", i(1), v(null, TylvCodec.encode(menu)))));
        contents.put("services/keyless", v(
                v("services", "main", i(2), v(screens, TylvCodec.encode(keyless))),
                v("services", "main", i(1), v(null, TylvCodec.encode(keyless)))));
        contents.put("news/today", v(v("news", "today", i(0), v(TylvCodec.encode(v(
                "No news today.", "Headlines", v(
                        item("Monsoon reaches the coast", "Weather"),
                        item("Markets close higher", "Business")), null))))));

        ads.addElement(v(new Long(1000L), AdsData.ad(1L, "ad1.png", "Offer")));
        Hashtable props = h("ALERT_TYPE", "info", "ALLOW_MULTIPLE_ALERTS", "true", "ALERT_EXPIRY_DATE",
                String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000),
                "Alert Screen Type", "2", "Header Alignment", "2");
        alerts.addElement(v(new Long(1001L), v(new Long(1L), String.valueOf(System.currentTimeMillis()), null,
                v(TylvCodec.encode(v("Account")), TylvCodec.encode(v(v(v(null, null,
                        "Your account is ready.", null, null)), props))))));
    }

    User userById(long id) {
        for (int k = 0; k < users.size(); k++) {
            User u = (User) users.elementAt(k);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    User userByName(String name) {
        for (int k = 0; k < users.size(); k++) {
            User u = (User) users.elementAt(k);
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** The sign-up stand-in: a number it doesn't know gets a new account. */
    synchronized User userByMobile(String mobile) {
        for (int k = 0; k < users.size(); k++) {
            User u = (User) users.elementAt(k);
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        User u = new User(1001L + users.size(), "Guest", mobile,
                String.valueOf(1000 + users.size()), "000000");
        users.addElement(u);
        return u;
    }

    /** The GPRS check's request: over the socket when socketUrl is set, waiting timeout ms when set. */
    private static Hashtable gprs(String socketUrl, String timeout) {
        Hashtable p = h("Screen Id", "services", "Content Type", "services", "Content Id", "main",
                "Screen Id After Success", "services start",
                "Content Type After Success", "services", "Content Id After Success", "main");
        if (socketUrl != null) {
            p.put("socketurl", socketUrl);
        }
        if (timeout != null) {
            p.put("timeout", timeout);
        }
        return p;
    }

    // Record builders, in the program's Tylv types.

    static TypedVector v(Object... items) {
        TypedVector t = new TypedVector();
        for (Object o : items) {
            t.addElement(o);
        }
        return t;
    }

    static Short s(int x) {
        return new Short((short) x);
    }

    static Integer i(int x) {
        return new Integer(x);
    }

    static Hashtable h(String... kv) {
        Hashtable t = new Hashtable();
        for (int k = 0; k < kv.length; k += 2) {
            t.put(kv[k], kv[k + 1]);
        }
        return t;
    }

    static TypedVector packet(int type, Hashtable params) {
        return v(null, i(type), params, s(0));
    }

    static TypedVector item(String text, String description) {
        return v(text, description, null, null);
    }

    static byte[] label(String text) {
        return TylvCodec.encode(v(i(0), s(0), i(-1), i(1), text));
    }

    /** ListWidget: height %, active, data index, fonts and colours, item packets, counter. */
    static byte[] list(int dataIndex, TypedVector packets) {
        return TylvCodec.encode(v(i(100), s(1), i(dataIndex), s(3), i(0), s(2), i(0), s(0),
                i(0x555555), i(-1), null, packets, s(0)));
    }

    private static byte[] png() {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
