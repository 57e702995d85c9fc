// Stands for the server's form screens and their contents: a forms menu; a details
// form (text, PIN and confirm-PIN fields, a date of birth, a city list, a help text and an offer
// image) whose submit checks the PIN (106) and the date of birth (209) and then sends the values
// (21); a tickets form and a seat map whose booking checks the seat count (226); and the server's
// seat availability replies (the seat map's show, a full show, a show with no seat layout) that
// the program checks (332). answer() computes the replies from the request: a confirmed booking
// takes its seats, which the seat check then refuses to later bookings; the reply to a submit
// names the values received.
package server;

import static server.ServerData.h;
import static server.ServerData.i;
import static server.ServerData.packet;
import static server.ServerData.s;
import static server.ServerData.v;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.TylvCodec;
import unnamed.TypedVector;

final class FormsData {

    /** The seats of the seat map's show that bookings have taken. */
    private static final Vector taken = new Vector();

    static void add(ServerData data, TypedVector screens) {
        taken.clear();
        screens.addElement(v("forms", TylvCodec.encode(screen("forms", menuKeys(), v(i(3),
                ServerData.list(0, v(fetch("form", "details"), fetch("tickets", "tickets"),
                        fetch("seatcheck", "full"), fetch("seatcheck", "general"))))))));
        data.contents.put("forms/menu", record("menu", v(TylvCodec.encode(v("No forms", "Forms", v(
                v("Details", "Text, PIN, date, list", null, null),
                v("Tickets", "Seat map", null, null),
                v("Full show", "Seats already taken", null, null),
                v("Open seating", "No seat layout", null, null)), null)))));

        // Details: submit checks PIN = confirm PIN (106), then the date of birth (209), then sends
        // the values (21) and shows the reply.
        TypedVector submit = v(null, i(106), h("Pin", "pin", "Confirm Pin", "confirm",
                "NextActionId", "209", "fieldname", "dob",
                "errorMsgForDate", "Enter a valid date of birth.", "next action id", "21",
                "Screen Id", "formdone", "Content Type", "forms", "Content Id", "done"), s(1));
        screens.addElement(v("form", TylvCodec.encode(screen("form", formKeys(), form(submit,
                child(1, v(s(-1), i(0), "Check my PIN", i(0),
                        v(packet(106, h("Pin", "pin", "Confirm Pin", "repin")))), -1),
                child(2, v("name", i(0), i(10), i(2), "Name", null), -1),
                child(2, v("pin", i(0x10002), i(4), i(4), "PIN", null), -1),
                child(2, v("confirm", i(0x10002), i(4), i(4), "Confirm PIN", null), -1),
                child(12, v("dob", "ddMMyyyy", "Date of birth"), 1),
                child(11, v(i(0), "city", "City", i(-1)), 2),
                child(2, v("mobile", i(3), i(10), i(0), "Mobile", null), -1),
                child(2, v("member", i(0x20000), i(10), i(0), "Member", null), 3),
                child(0, v("", v(packet(8, h("INFO_HEADER", "Offer")))), 0))))));
        data.contents.put("forms/details", record("details", v(TylvCodec.encode(v(v(
                v(png(), h("INFO_DESCRIPTION", "Ten percent off.")),
                v("Date of birth", "ddMMyyyy", "/", ""),
                v("City", i(-1), v(v("Delhi", s(0), "DEL"), v("Mumbai", s(0), "BOM"))),
                v("Member no.", "M-1001")), null)))));
        screens.addElement(v("formdone", TylvCodec.encode(screen("formdone", backKey(),
                form(null, child(1, v(s(-1), i(0), "", i(0)), 0))))));

        // Tickets, then the seat map: booking checks the seat count (226), then asks the server
        // whether the seats are free (21).
        screens.addElement(v("tickets", TylvCodec.encode(screen("tickets", formKeys(), form(
                fetch("seats", "seats", 1), child(2, v("nooftickets", i(2), i(2), i(1), "Tickets", null), -1))))));
        data.contents.put("forms/tickets", record("tickets", v((Object) null)));
        screens.addElement(v("seats", TylvCodec.encode(v("seats", s(1),
                v(v("Book", packet(226, h("errorMessage", "Choose one seat per ticket.",
                        "After Validation ActionId", "21", "Screen Id", "seatcheck",
                        "Content Type", "forms", "Content Id", "open"))), v("Back", packet(2, null))),
                // GridSelector: key, border, font, colour, background, cell kinds [tile, colour,
                // image, Short type (1 selectable)], cursor image, tile width and height.
                null, v(v(i(15), TylvCodec.encode(v(i(100), s(1), i(0), "selectSeat", i(-1), s(-1), i(0),
                        i(0), v(cell(1, 0x00AA00, 0), cell(2, -1, 0), cell(3, 0xFFFFFF, 1),
                                cell(4, 0x888888, 0)), null, i(16), i(16))))), null))));
        // Cell types: 2 a gap, 3 a free seat, 4 a taken seat.
        data.contents.put("forms/seats", record("seats", v(TylvCodec.encode(v(i(4), s(0), null, null,
                null, null, v(row("A1", 3, "A2", 3, "A3", 3, "A4", 4), row("B1", 3, "B2", 4, " ", 2,
                        "B3", 3)))))));

        // The server's availability reply on a confirm screen; Confirm runs the check (332).
        TypedVector check = packet(332, h("errorMessage", "These seats are no longer free.",
                "After Validation ActionId", "21", "Screen Id", "formdone", "Content Type", "forms",
                "Content Id", "done", "Message Screen Id", "formdone", "Message Screen Content Type",
                "forms", "Message Screen Content Id", "admitted"));
        screens.addElement(v("seatcheck", TylvCodec.encode(screen("seatcheck", formKeys(), form(check,
                child(1, v(s(-1), i(0), "Confirm your seats.", i(0)), -1))))));
        data.contents.put("forms/full", record("full", seats("N", "Y")));
    }

    /** The values a reply to a submit names. */
    private static final String[] named = { "name", "dob", "city", "mobile", "member", "nooftickets", "selectSeat" };

    /**
     * forms/open: whether the seats asked for are free; forms/general: a show with no seat layout;
     * forms/done, forms/admitted: the booking's seats are taken, and the reply names the values
     * received.
     */
    static TypedVector answer(Exchange.Request r) {
        if (!r.action.equals("GetContentAction") || !"forms".equals(r.message.elementAt(0))) {
            return null;
        }
        String id = r.message.getString(1);
        Hashtable sent = (Hashtable) r.message.elementAt(5);
        String seats = sent == null ? null : (String) sent.get("selectSeat");
        TypedVector payload;
        synchronized (taken) {
            if (id.equals("open")) {
                boolean free = true;
                for (String seat : seats.split(",")) {
                    free &= !taken.contains(seat);
                }
                payload = seats(free ? "Y" : "N", "Y");
            } else if (id.equals("general")) {
                payload = seats("Y", "N");
            } else if (id.equals("done") || id.equals("admitted")) {
                StringBuffer text = new StringBuffer("Thank you.");
                for (int k = 0; sent != null && k < named.length; k++) {
                    if (sent.get(named[k]) != null && !"".equals(sent.get(named[k]))) {
                        text.append(text.indexOf(":") < 0 ? " Received: " : ", ").append(named[k])
                                .append(' ').append(sent.get(named[k]));
                    }
                }
                for (int k = 0; seats != null && k < seats.split(",").length; k++) {
                    taken.addElement(seats.split(",")[k]);
                }
                payload = v(TylvCodec.encode(v(v(v(text.toString(), null)), null)));
            } else {
                return null;
            }
        }
        return v(record(id, payload), h("totalnoofpages", "1"));
    }

    /** The availability reply of a seat check (332). */
    private static TypedVector seats(String available, String layout) {
        return v(TylvCodec.encode(v(v(), h("IS_SEAT_AVAILABLE", available, "SEAT_LAYOUT_AVAILABLE", layout))));
    }

    private static TypedVector fetch(String screen, String id) {
        return fetch(screen, id, 0);
    }

    /** Content fetch (21) of forms/id onto the screen; validate 1 asks for a valid screen first. */
    private static TypedVector fetch(String screen, String id, int validate) {
        return v(null, i(21), h("Screen Id", screen, "Content Type", "forms", "Content Id", id),
                s(validate));
    }

    private static TypedVector record(String id, TypedVector payload) {
        return v(v("forms", id, i(0), payload));
    }

    private static TypedVector screen(String name, TypedVector keys, TypedVector body) {
        return v(name, s(1), keys, null, v(body), null);
    }

    private static TypedVector menuKeys() {
        return v(v("Select", packet(7, null)), v("Back", packet(2, null)));
    }

    private static TypedVector formKeys() {
        return v(v("Submit", packet(7, null)), v("Back", packet(2, null)));
    }

    private static TypedVector backKey() {
        return v(v("Back", packet(2, null)));
    }

    /**
     * A form child: [type, cfg] with cfg = [height %, active, data index, …]; a text block is
     * active only with a packet (its 5th entry).
     */
    private static TypedVector child(int type, TypedVector rest, int dataIndex) {
        TypedVector cfg = v(i(0), s(type == 1 && rest.size() == 4 ? 0 : 1), i(dataIndex));
        cfg.addAll(rest);
        return v(i(type), TylvCodec.encode(cfg));
    }

    /** FormPanel (type 10) at data index 0, default fonts, with the submit packet as its config. */
    private static TypedVector form(TypedVector submit, TypedVector... children) {
        TypedVector cfg = v(i(100), s(1), i(0), s(-1), i(0), s(-1), i(0), v((Object[]) children),
                submit == null ? null : v(submit));
        return v(i(10), TylvCodec.encode(cfg));
    }

    private static TypedVector cell(int tile, int colour, int type) {
        return v(s(tile), i(colour), null, s(type));
    }

    private static TypedVector row(Object... labelsAndTypes) {
        TypedVector cells = new TypedVector();
        for (int k = 0; k < labelsAndTypes.length; k += 2) {
            cells.addElement(v(labelsAndTypes[k], s((Integer) labelsAndTypes[k + 1])));
        }
        return v(cells);
    }

    private static byte[] png() {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(24, 16,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
