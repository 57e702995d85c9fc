// Stands for the server's account and payment side: the sign-in service's category list (the
// screen the program opens after it has fetched a user id, 216, and makes its home; it fetches the
// list with 228 under the screen, content type and id it names, and the pending screen comes with
// it) listing the account services (action 200, Service Id 1-9), the payment routes (101, 102,
// 103, 231), the navigation screens (21) and, the mobile number being known, the upgrade link
// (217); the forms in which the user types their inputs (PINs, ULC, card, amount), the screens
// those services and their error codes lead to (sync summary, receipt, pending, card list, change
// pin, unlock, pcw), and the answers of the services the sign-in stand-in in Actions does not
// give: sync (profile, one card, one receipt), save (a new card id each time) / upload / delete
// card, and payments. The billing part is a plain stand-in that answers unpaid: a payment stays
// pending until the program gives up. Only a test may set paid (a switch on the stand-in object),
// after which a payment's poll answers final with a receipt.
package server;

import static server.ServerData.*;

import java.util.Hashtable;

import unnamed.TylvCodec;
import unnamed.TypedVector;

public final class AccountData {

    /** The billing stand-in's answer to a poll: false (unpaid, pending) unless a test sets it. */
    public static volatile boolean paid;

    static final long CARD = 7001L;

    /** The id of the last card saved: each save gets the next one. */
    private static long lastCard = CARD;

    static void add(ServerData data, TypedVector screens) {
        for (String name : new String[] { "receipt screen", "card list screen", "change pin screen",
                "unlock screen", "pcw" }) {
            screens.addElement(v(name, TylvCodec.encode(v(name, s(0),
                    v(v("Back", packet(2, null))),
                    v(v(i(9), label(name))),
                    name.endsWith("list screen") || name.startsWith("receipt")
                            ? v(v(i(3), list(name.startsWith("receipt") ? 0 : 1, null))) : null,
                    null))));
        }
        screens.addElement(v("sync summary screen", TylvCodec.encode(v("sync summary screen", s(0),
                v(v("Back", packet(2, null))),
                v(v(i(9), label("Sync"))),
                v(v(i(13), TylvCodec.encode(v(i(100), s(1), i(1), i(0), s(2), i(0), s(2), i(0), s(2),
                        i(0))))),
                null))));
    }

    /**
     * 228 after the user id: the category list under the names the request gives (Screen Id,
     * Content Type, Content Id), as [screens record, content record]; null for other content.
     */
    static TypedVector categoryList(TypedVector m) {
        String type = m.getString(0);
        String id = m.getString(1);
        Hashtable p = (Hashtable) m.elementAt(4);
        String screen = p == null ? null : (String) p.get("Screen Id");
        if (type == null || !type.endsWith("categorylist") || screen == null) {
            return null;
        }
        Hashtable back = h("AfterServiceActionId", "2");
        TypedVector forms = new TypedVector();
        TypedVector packets = v(
                form(forms, "activate form", with(service("1", "ActivateAction"), back),
                        field("PIN", "PIN", 0x10002, 4, 4)),
                form(forms, "login form", with(service("2", "LoginAction"), back),
                        field("LOGINPIN", "PIN", 0x10002, 4, 4)),
                form(forms, "change pin form", with(service("3", "ChangePinAction"), back),
                        field("OldPIN", "Old PIN", 0x10002, 4, 4), field("NewPIN", "New PIN", 0x10002, 4, 4)),
                packet(200, with(service("4", "SyncAction"), h("Screen Id", "sync summary screen"))),
                form(forms, "register form", with(service("5", "RegisterAction"), back),
                        field("ULC", "ULC", 2, 6, 6), field("ULCPIN", "New PIN", 0x10002, 4, 4)),
                form(forms, "save card form", with(service("8", "SaveCardAction"), back),
                        field("cardName", "Card name", 0, 12, 1), field("cardType_ID", "Card type", 2, 1, 1),
                        field("holderName", "Name on card", 0, 20, 1), field("cardNumber", "Card number", 2, 16, 12),
                        field("expiryDate", "Expiry (MM/YYYY)", 0, 7, 7)),
                form(forms, "upload card form", with(service("7", "UploadInstrumentAction"), back),
                        field("ACTOTAC", "Activation code", 2, 4, 4)),
                packet(200, with(service("9", "DeleteCardAction"), back)),
                form(forms, "terminate form", service("6", "TerminateAction"),
                        field("TERMINATEPIN", "PIN", 0x10002, 4, 4)),
                form(forms, "pay form", v(null, i(101), with(service("500", "PayAction"), h("NextActionId", "200",
                        "UseForTx", "", "CheckForPending", "", "CheckForLogin", "NotClubbed", "SetTxServiceName",
                        "Recharge", "SetTxUserConfirmation", "1", "IncludeInputs", "mobilenumber",
                        "Screen Id", "receipt screen")), s(1)),
                        field("amount", "Amount", 2, 5, 1), field("mobilenumber", "Mobile number", 2, 10, 10)),
                packet(101, h("CreateList", "", "Content Type", "instrument list", "Content Id", "cards",
                        "Screen Title", "Cards", "List Title", "My cards", "NextActionId", "3",
                        "Screen Id", "card list screen")),
                packet(101, with(service("101", "PayBillAction"), h("NextActionId", "200", "UseForTx", "",
                        "SetTxToInstrument", "", "UseTxToInstrument", "", "SetTxHomeScreen", "", "SetTxServiceName",
                        "Bill", "SetTxUserConfirmation", "1", "Screen Id", "receipt screen"))),
                packet(217, null),
                // the navigation screens, where 222 takes its active-device route after activation
                packet(21, h("Screen Id", "nav", "Content Type", "nav", "Content Id", "main")));
        TypedVector menu = v("No services", "Account", v(
                item("Activate", "First sign-in with the OTAC"),
                item("Log in", "With the PIN"),
                item("Change PIN", "A new PIN"),
                item("Sync", "Profile, cards, receipts"),
                item("Register", "With the ULC"),
                item("Save card", "A new card"),
                v("Upload card", "Activate a card", null, h("instrumentID", String.valueOf(CARD))),
                v("Delete card", "Remove a card", null, h("Content Id", String.valueOf(CARD))),
                item("Terminate", "End the account"),
                item("Pay", "Recharge"),
                item("Cards", "Stored cards"),
                v("Pay bill", "With a card", null, h("instrumentID", String.valueOf(CARD))),
                item("Upgrade link", "The latest version"),
                item("Navigation", "Screens and soft keys")), null);
        TypedVector screens = v(
                v(screen, TylvCodec.encode(v(screen, s(1),
                        v(v("Select", packet(7, null)), v("Exit", packet(1, null))),
                        v(v(i(9), label("Account"))),
                        v(v(i(3), list(1, packets))),
                        null))),
                v("pending screen", TylvCodec.encode(v("pending screen", s(0),
                        v(v("Resend", packet(102, h("Screen Id", "receipt screen"))),
                                v("Finish", packet(103, h("NextActionId", "3", "Cancel", "", "Screen Id", screen,
                                        "Content Type", type, "Content Id", id))),
                                v("Cancel", packet(231, h("cancel screen Id", screen,
                                        "cancel content type", type, "cancel content Id", id)))),
                        v(v(i(9), label("Pending"))),
                        // FormPanel at the content's first payload: the service name and date lines
                        v(v(i(10), TylvCodec.encode(v(i(100), s(1), i(0), s(-1), i(0), s(-1), i(0),
                                v(line(0), line(1)), null)))),
                        null))));
        screens.addAll(forms);
        byte[] content = TylvCodec.encode(menu);
        return v(v(type, id, i(2), v(TylvCodec.encode(v(screens, null, null)), content)),
                v(type, id, i(1), v(null, content)));
    }

    /**
     * Adds to forms a form screen for a service's inputs (a FormPanel of the fields, whose submit
     * sends the service, 200, or the route, a packet, with the typed values) and returns the packet
     * that opens it. The screen is not stacked, so the service's Back (AfterServiceActionId 2)
     * returns to the list.
     */
    private static TypedVector form(TypedVector forms, String name, Object submit, TypedVector... fields) {
        TypedVector send = submit instanceof Hashtable ? v(null, i(200), submit, s(1)) : (TypedVector) submit;
        TypedVector body = v(i(10), TylvCodec.encode(v(i(100), s(1), i(-1), s(-1), i(0), s(-1), i(0),
                v((Object[]) fields), v(send))));
        forms.addElement(v(name, TylvCodec.encode(v(name, s(0),
                v(v("Submit", packet(7, null)), v("Back", packet(2, null))), null, v(body), null))));
        return packet(3, h("Screen Id", name));
    }

    /** A TextInputWidget (2): name, input flags (2 numeric, 0x10000 password), max and min length. */
    private static TypedVector field(String name, String label, int flags, int max, int min) {
        return v(i(2), TylvCodec.encode(v(i(0), s(1), i(-1), name, i(flags), i(max), i(min), label, null)));
    }

    /** A TextBlockElement (1) showing the text of the form's data at the index. */
    private static TypedVector line(int index) {
        return v(i(1), TylvCodec.encode(v(i(0), s(0), i(index), s(-1), i(0), "", i(0))));
    }

    private static Hashtable service(String id, String action) {
        return h("Service Id", id, "Server Action Name", action, "Comms Scheme", "HTTPS_MAC");
    }

    private static Hashtable with(Hashtable t, Hashtable more) {
        t.putAll(more);
        return t;
    }

    /** Answers the account services Actions leaves to this file; null for the others. */
    static TypedVector answer(Exchange.Request r) {
        TypedVector m = r.message;
        if (r.action.equals("SyncAction")) {
            return sync(m.getLong(0));
        } else if (r.action.equals("SaveCardAction")) {
            return card(++lastCard, (String) m.elementAt(1), (String) m.elementAt(4));
        } else if (r.action.equals("UploadInstrumentAction")) {
            return entry(m.getLong(0), "Visa", 0);
        } else if (r.action.equals("DeleteCardAction")) {
            return v(m.elementAt(0));
        } else if (r.action.startsWith("Pay")) {
            return pay(m);
        }
        return null;
    }

    /** One update per reply: 1 the profile (20), 2 a card (70), 3 a receipt (81); then ack 0. */
    private static TypedVector sync(long lastAck) {
        if (lastAck == 0) {
            return update(1, 20, v(h("Name_First", "Asha", "Name_Last", "Rao", "LoginId", "asha")));
        } else if (lastAck == 1) {
            return update(2, 70, card(CARD, "Visa", "4111111111111111"));
        } else if (lastAck == 2) {
            return update(3, 81, v(v(v(v("Receipt 9001"), receipt()))));
        }
        return v(i(0), new Long(0L), i(0), i(0), null, null);
    }

    private static TypedVector update(long ack, int type, TypedVector record) {
        return v(i(0), new Long(ack), i(1), i(type), "", TylvCodec.encode(record));
    }

    /**
     * The instrument record InstrumentStore keeps: 0 id, 1 kind, 2 its list's id, 3 name, 6 state, 10
     * attributes, 13 the card's content record (payload: number and code, encrypted by the
     * program), 14 the instrument list entry.
     */
    private static TypedVector card(long id, String name, String number) {
        return v(new Long(id), i(1), "cards", name, null, null, i(1), null, null, null, new Hashtable(),
                null, null, v("cards", String.valueOf(id), i(1), v(number.getBytes(),
                        "123".getBytes())), entry(id, name, 1));
    }

    private static TypedVector entry(long id, String name, int status) {
        return v(name, "Card", null, h("instrumentID", String.valueOf(id), "Status", String.valueOf(status)));
    }

    /** A payment's log record (a receipt content) as the program stores it. */
    private static TypedVector receipt() {
        return v("receipt", "9001", i(1), v(TylvCodec.encode(v("No receipt", "Receipt", v(
                item("Recharge", "Paid 50.00 INR")), null))));
    }

    /**
     * Steps: 1 [1, amount, ...] → confirm (result 1); 2 [ref, code, ...] → pending (2); 3 [ref, 3]
     * → pending while unpaid, else final (3) with the log and receipt; 4 → final.
     */
    private static TypedVector pay(TypedVector m) {
        Object first = m.elementAt(0);
        if (first instanceof Integer) {
            return tx(new Long(9001L), 1, null);
        }
        if (m.size() == 2 && !paid) {
            return tx((Long) first, 2, null);
        }
        return tx((Long) first, m.size() == 6 ? 2 : 3, m.size() == 6 ? null : receipt());
    }

    /** [txRef, result, status, log, _, _, _, record, update, receipt] */
    private static TypedVector tx(Long ref, int result, TypedVector log) {
        return v(ref, i(result), i(0), null, null, null, null, log, null,
                log == null ? null : v("Receipt 9001"));
    }
}
