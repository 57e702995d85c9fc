// Stands for the server's ad and alert service: the "Ads and alerts" screens (a menu over an ad
// banner, the saved-alerts list, the ad action list) and contents (the menu is ads/main), and the ads
// and alerts the server pushes in the piggyback reply of a fetch of one of its contents (loadMode
// 600: an alert stamped with the time it is sent; loadMode 500: an ad to add, replace or remove,
// sent until the phone acks it, then no more).
// Its knobs for the tests: the display profile can be refused (marker 1) a number of times, and
// what the piggyback carried (profiles, ad logs) can be read.
package server;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.TylvCodec;
import unnamed.TypedVector;

public final class AdsData {

    /** "type/id" of a content → what rides on its fetch: {600, title, text, Long lifetime ms} or {500, action, ad}. */
    private static final Hashtable riders = new Hashtable();
    /** "type/id" of an ad rider → its ack time, given when first sent (after the ads' of ServerData). */
    private static final Hashtable acks = new Hashtable();
    private static long nextAck = 2000L;
    private static int profileRefusals;
    private static int profilesSeen;
    private static long nextAlertId = 100L;

    static void add(ServerData d, TypedVector screenList) {
        riders.clear();
        acks.clear();
        profileRefusals = 0;
        profilesSeen = 0;
        long day = 24L * 3600 * 1000;
        riders.put("ads/alert", ServerData.v(ServerData.i(600), "Account", "Your bill is ready.", new Long(day)));
        riders.put("ads/brief", ServerData.v(ServerData.i(600), "Flash", "Sale ends now.", new Long(1500L)));
        riders.put("ads/main", ServerData.v(ServerData.i(500), ServerData.i(1), ad(2L, "ad2.png", "Top up")));
        riders.put("ads/update", ServerData.v(ServerData.i(500), ServerData.i(2), ad(2L, "ad2b.png", "Top up more")));
        riders.put("ads/ended", ServerData.v(ServerData.i(500), ServerData.i(3), ad(2L, "ad2b.png", "Top up more")));

        TypedVector packets = ServerData.v(
                content(21, "alert"),
                ServerData.packet(33, ServerData.h("Alert Screen Title", "Alerts", "Screen Id", "alerts",
                        "No Alert Message", "No alerts saved.")),
                content(21, "brief"),
                content(21, "offers"),
                content(21, "update"),
                content(21, "ended"));
        TypedVector menu = ServerData.v("No items", "Ads and alerts", ServerData.v(
                ServerData.item("Alert", "Pushes an alert"),
                ServerData.item("Saved alerts", "The alerts saved"),
                ServerData.item("Flash alert", "An alert that expires soon"),
                ServerData.item("Offers", "A page"),
                ServerData.item("Offer update", "Replaces an ad"),
                ServerData.item("Offer ended", "Removes an ad")), null);
        TypedVector ads = ServerData.v("ads", ServerData.s(1),
                ServerData.v(ServerData.v("Back", ServerData.packet(2, null))),
                ServerData.v(ServerData.v(ServerData.i(9), ServerData.label("Ads and alerts"))),
                ServerData.v(ServerData.v(ServerData.i(3), list(0, packets, null))),
                ServerData.v(ServerData.v(ServerData.i(5), TylvCodec.encode(ServerData.v(ServerData.i(0),
                        ServerData.s(1), ServerData.i(-1), ServerData.s(2), ServerData.i(128))))));
        TypedVector alerts = listScreen("alerts", "Alerts", ServerData.packet(34, null));
        TypedVector actions = listScreen("cat-ad action list screen", "Ad", ServerData.packet(211, null));
        screenList.addElement(ServerData.v("ads", TylvCodec.encode(ads)));
        screenList.addElement(ServerData.v("alerts", TylvCodec.encode(alerts)));
        screenList.addElement(ServerData.v("cat-ad action list screen", TylvCodec.encode(actions)));
        d.contents.put("ads/main", ServerData.v(ServerData.v("ads", "main", ServerData.i(0),
                ServerData.v(TylvCodec.encode(menu)))));
        String[] pages = { "alert", "brief", "offers", "update", "ended" };
        for (int k = 0; k < pages.length; k++) {
            d.contents.put("ads/" + pages[k], ServerData.v(ServerData.v("ads", pages[k], ServerData.i(0),
                    ServerData.v(TylvCodec.encode(ServerData.v("No offers.", "Offers", ServerData.v(
                            ServerData.item("Recharge 100", "Talk time 110")), null))))));
        }
    }

    /** A type-2 banner ad shown at location 128, whose "Open Ad" is the ad action menu (205). */
    static TypedVector ad(long id, String name, String header) {
        return ServerData.v(new Long(id), ServerData.s(2), ServerData.i(128), png(name.hashCode()), name,
                new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000), ServerData.s(0),
                ServerData.packet(205, ServerData.h("INFO_HEADER", header, "INFO_DESCRIPTION",
                        "Recharge and get 10% more.", "SMS_NUMBER", "5555", "SMS_TEXT", "OFFER",
                        "PHONE_NUMBER", "1800100", "URL", "http://www.appvendor.example/offer")));
    }

    /** The piggyback reply item riding on the request's content fetch, or null. */
    static TypedVector ridingOn(Exchange.Request r, int marker, long lastAck) {
        if (r.message == null || !"GetContentAction".equals(r.action) || r.message.size() < 2) {
            return null;
        }
        String key = r.message.elementAt(0) + "/" + r.message.elementAt(1);
        TypedVector rider = (TypedVector) riders.get(key);
        if (rider == null) {
            return null;
        }
        TypedVector bundle;
        Integer version = ServerData.i(0);
        Long ack = new Long(lastAck);
        if (rider.getInt(0) == 600) {
            long now = System.currentTimeMillis();
            Hashtable props = ServerData.h("ALERT_TYPE", "info", "ALLOW_MULTIPLE_ALERTS", "true",
                    "ALERT_EXPIRY_DATE", String.valueOf(now + rider.getLong(3)), "Alert Screen Type", "2",
                    "Header Alignment", "1");
            bundle = ServerData.v(ServerData.v(ServerData.v(new Long(nextAlertId++), String.valueOf(now), null,
                    ServerData.v(TylvCodec.encode(ServerData.v(rider.elementAt(1))), TylvCodec.encode(
                            ServerData.v(ServerData.v(ServerData.v(null, null, rider.elementAt(2), null, null)),
                                    props))))));
        } else {
            synchronized (acks) {
                if (acks.get(key) == null) {
                    acks.put(key, new Long(nextAck++));
                }
            }
            ack = (Long) acks.get(key);
            if (ack.longValue() <= lastAck) {
                return null; // acked
            }
            version = (Integer) rider.elementAt(1);
            bundle = rider.getVector(2);
        }
        return ServerData.v(null, ServerData.v(ServerData.i(marker), ack, version,
                rider.elementAt(0), null, TylvCodec.encode(bundle)));
    }

    /** Counts a display profile; true while the server refuses it. */
    static synchronized boolean refusesProfile() {
        profilesSeen++;
        return profileRefusals-- > 0;
    }

    /** The server answers the next {@code times} display profiles with marker 1 (not accepted). */
    public static synchronized void refuseProfile(int times) {
        profileRefusals = times;
    }

    public static synchronized int profilesSeen() {
        return profilesSeen;
    }

    /** The ad logs (piggyback 501) the server took, each decoded. */
    public static Vector adLogs(StandInServer s) {
        Vector logs = new Vector();
        for (int k = 0; k < s.exchange.adLogs.size(); k++) {
            logs.addElement(TylvCodec.decode((byte[]) s.exchange.adLogs.elementAt(k)));
        }
        return logs;
    }

    private static TypedVector content(int type, String id) {
        return ServerData.packet(type, ServerData.h("Screen Id", "news", "Content Type", "ads", "Content Id", id));
    }

    private static TypedVector listScreen(String name, String title, TypedVector select) {
        return ServerData.v(name, ServerData.s(1),
                ServerData.v(ServerData.v("Back", ServerData.packet(2, null))),
                ServerData.v(ServerData.v(ServerData.i(9), ServerData.label(title))),
                ServerData.v(ServerData.v(ServerData.i(3), list(0, null, ServerData.v(select)))),
                null);
    }

    /** ListWidget: height %, active, data index, fonts and colours, item packets, counter[, config]. */
    private static byte[] list(int dataIndex, TypedVector packets, TypedVector config) {
        TypedVector cfg = ServerData.v(ServerData.i(100), ServerData.s(1), ServerData.i(dataIndex), ServerData.s(3),
                ServerData.i(0), ServerData.s(2), ServerData.i(0), ServerData.s(0), ServerData.i(0x555555),
                ServerData.i(-1), null, packets, ServerData.s(0));
        if (config != null) {
            cfg.addElement(config);
        }
        return TylvCodec.encode(cfg);
    }

    /** A 16x16 image of one colour per ad image name. */
    private static byte[] png(long id) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    img.setRGB(x, y, (int) (id * 0x3355AA));
                }
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
