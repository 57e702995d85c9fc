// Stands for the server's actions, answered from ServerData: GetContentAction (content fetches,
// paging, services), the user-id action (216), the download and upgrade URL actions (219), and
// the service actions that screens name for action 200. Of those, the account services (1-9)
// stand for the sign-in service (activation with the OTAC, PIN verifiers, PIN change,
// registration, termination, after which the account's activation is refused with 11071, sync,
// cards) and the transactions (Service Id 100-999) for the billing service, which answers unpaid:
// a payment is never confirmed.
package server;

import java.util.Hashtable;

import unnamed.TypedVector;

final class Actions {

    private final Exchange exchange;
    private final ServerData data;
    private long nextRef = 5000L;

    Actions(Exchange exchange) {
        this.exchange = exchange;
        this.data = exchange.data;
    }

    TypedVector answer(Exchange.Request r) throws Exception {
        TypedVector own = ContentData.answer(data, r);
        own = own != null ? own : FormsData.answer(r);
        if (own != null) {
            return own;
        }
        if (r.action.equals("GetContentAction")) {
            return content(r.message, r.session);
        } else if (r.action.startsWith("Get") && r.action.endsWith("UserContentAction")) {
            // the user content action: the user id, or a content the program asks it for
            return "getuserid".equals(r.message.elementAt(0)) ? userId(r.message) : content(r.message, r.session);
        } else if (r.action.endsWith("URLAction")) {
            return url(r.message, r.action.indexOf("Upgrade") > 0);
        }
        return service(r);
    }

    /**
     * [type, id, appId, version, params, data] → [records, {totalnoofpages}]. The services menu
     * offers Signed news (a MAC'd request) only to a phone that holds a key: the MAC token of its
     * key exchange or sign-in.
     */
    private TypedVector content(TypedVector m, Exchange.Session session) {
        boolean keyed = session.token != null;
        String key = m.getString(0) + "/" + m.getString(1);
        TypedVector records = CatalogueData.answer(m, session);
        records = records != null ? records : AccountData.categoryList(m);
        records = records != null ? records : (TypedVector) data.contents.get(
                !keyed && key.equals("services/main") ? "services/keyless" : key);
        if (records == null) {
            throw new Exchange.Fault(20101, "The requested content is not available.");
        }
        if (keyed && key.equals("news/today")) {
            // the news a phone with a key fetches brings the services menu anew, Signed news in it
            // (the phone keeps the menu that its first visit stored)
            TypedVector all = new TypedVector();
            all.addAll(records);
            all.addElement(((TypedVector) data.contents.get("services/main")).elementAt(1));
            records = all;
        }
        return ServerData.v(records, ServerData.h("totalnoofpages", "1"));
    }

    /** [getuserid, getuserid, appId, version, params, data{mobilenumber}] → [_, {userid, OTAC, USER_NAME}]. */
    private TypedVector userId(TypedVector m) {
        String mobile = null;
        for (int k = 5; k >= 4 && mobile == null; k--) {
            Hashtable t = (Hashtable) m.elementAt(k);
            mobile = t == null ? null : (String) t.get("mobilenumber");
        }
        if (mobile == null) {
            throw new Exchange.Fault(20031, "Please enter your mobile number.");
        }
        ServerData.User u = data.userByMobile(mobile);
        return ServerData.v(null, ServerData.h("userid", String.valueOf(u.id), "OTAC", u.otac,
                "USER_NAME", u.name));
    }

    /**
     * 219: [type, id, appId, version, params, data] → [[record], {isOpeningBrowserSupported}]; a
     * browser opens the URL where the request names the GPRS channel (the upgrade request does).
     */
    private TypedVector url(TypedVector m, boolean upgrade) {
        Hashtable p = (Hashtable) m.elementAt(4);
        String url;
        if (upgrade) {
            url = p != null && p.get("upgradeUrl") != null ? (String) p.get("upgradeUrl")
                    : data.downloadUrl + "upgrade.jad";
        } else {
            String service = p == null ? null : (String) p.get("detachedItemPk"); // the catalogue's service
            url = data.downloadUrl + (service == null ? "service" : service) + ".jad";
        }
        TypedVector record = ServerData.v(m.getString(0), m.getString(1), ServerData.i(0),
                ServerData.v(unnamed.TylvCodec.encode(ServerData.v(url,
                        upgrade ? "Upgrade" : "Download", null, null))));
        return ServerData.v(ServerData.v(record), ServerData.h("isOpeningBrowserSupported",
                p != null && "GPRS".equals(p.get("channelType")) ? "yes" : "no"));
    }

    /** Action 200: the message's shape tells the service and step. */
    private TypedVector service(Exchange.Request r) throws Exception {
        TypedVector m = r.message;
        TypedVector account = AccountData.answer(r);
        if (account != null) {
            return account;
        }
        Object first = m.elementAt(0);
        if (first instanceof String) {
            // 1 activation: [USER_NAME, SHA1(salt ‖ PIN), version, locale, null], key SHA1(OTAC)
            ServerData.User u = data.userByName((String) first);
            if (u == null || (r.macKind != null && r.macUser != u)) {
                throw new Exchange.Fault(20031, "This user is not registered.");
            } else if (u.terminated) {
                throw new Exchange.Fault(11071, "This account has been terminated.");
            }
            u.verifier = m.getBytes(1);
            r.session.user = u;
            return ServerData.v(new Long(u.id));
        }
        if (first instanceof byte[]) {
            ServerData.User u = user(r);
            byte[] b = (byte[]) first;
            if (b.length == 0 && r.action.indexOf("Terminate") >= 0 && "2".equals(r.sequence)) {
                // 6 termination, second step: the account's device is dropped and the account ended.
                u.verifier = null;
                u.terminated = true;
                r.session.signedIn = false;
            } else if (b.length == 0) {
                // 2 PIN login (and 6's first step): key SHA1(salt ‖ PIN) = the verifier; with no
                // MAC the PIN is not there to check. The token of a session not signed in is no PIN:
                // 99 has the program drop it and send the login again, MAC'd with its PIN.
                if ("token".equals(r.macKind) && !r.session.signedIn && r.session.user != u) {
                    throw new Exchange.Fault(99, "Your secure session has expired.");
                }
                if (!"verifier".equals(r.macKind) && !"token".equals(r.macKind)) {
                    throw new Exchange.Fault(Exchange.NOT_AUTHENTICATED, "The PIN is not correct.");
                }
                r.session.user = u;
                r.session.signedIn = true;
                exchange.issueToken(r.session);
            } else {
                // 3 PIN change (key: the old verifier) or 5 registration (key SHA1(ULC)): the new
                // verifier; the session's token is then the user's.
                u.verifier = b;
                r.session.user = u;
            }
            return ServerData.v(new byte[0]);
        }
        if (first instanceof Integer) {
            // Transaction step 1: [1, amount, currency, from, to, inputs] → confirm (result 1).
            return tx(new Long(nextRef++), 1);
        }
        Object second = m.elementAt(1);
        if (second instanceof Integer) {
            // Transaction steps 2-4: the billing stand-in leaves it pending, then unpaid.
            return tx((Long) first, m.size() == 6 ? 2 : 0);
        }
        if (second instanceof Long) {
            // 4 sync: nothing more to send (ack 0 ends it).
            return ServerData.v(ServerData.i(0), new Long(0L), ServerData.i(0), ServerData.i(0), null, null);
        }
        if (m.size() == 2) {
            // 7 instrument upload: [instrumentID, ACTOTAC]
            return ServerData.v(first, ServerData.i(1));
        }
        // 8 save card [0, name, type, holder, number, expiry] / 9 delete card [id, ...]
        long id = ((Long) first).longValue();
        if (id == 0) {
            TypedVector card = new TypedVector();
            card.addLong(nextRef++);
            for (int k = 1; k < m.size(); k++) {
                card.addElement(m.elementAt(k));
            }
            return card;
        }
        return ServerData.v(first);
    }

    private ServerData.User user(Exchange.Request r) {
        if (r.macUser != null) {
            return r.macUser;
        }
        ServerData.User u = data.userById(r.header.getLong(0));
        if (u == null) {
            throw new Exchange.Fault(20031, "This user is not registered.");
        }
        return u;
    }

    /** [txRef, result, status, log, _, _, _, record, update, receipt] */
    private static TypedVector tx(Long ref, int result) {
        return ServerData.v(ref, ServerData.i(result), ServerData.i(0), null, null, null, null, null,
                null, null);
    }
}
