package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tickets and the seat map (GridSelector): booking checks the seat count against the tickets (226)
 * and asks the server; Confirm checks the server's availability reply (332).
 */
public class SeatTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Forms");
        Phone.waitFor("forms");
    }

    /** Two tickets, then the seat map with the seats at the given columns of row A chosen. */
    private static void choose(int... columns) throws Exception {
        ServerPhone.backTo("forms");
        ServerPhone.chooseLabel("Tickets");
        Phone.waitFor("tickets");
        ServerPhone.type("2");
        Phone.press(-6); // Options
        Phone.press(ServerPhone.key(Canvas.FIRE)); // Submit
        Phone.waitFor("seats");
        int at = 0;
        for (int column : columns) {
            for (; at < column; at++) {
                Phone.press(ServerPhone.key(Canvas.RIGHT));
            }
            Phone.press(ServerPhone.key(Canvas.FIRE));
        }
        Phone.press(-6); // Book
    }

    private static String text(FormScreen message) throws Exception {
        return ServerPhone.field(message, MessageScreen.class, "title2") + ": " + ServerPhone.message(message);
    }

    @Test
    public void seatMapSendsTheChosenSeats() throws Exception {
        choose(0, 2);
        Phone.waitFor("seatcheck");
        Hashtable sent = (Hashtable) ServerPhone.server.last().message.elementAt(5);
        assertEquals(new TreeSet<String>(Arrays.asList("A1", "A3")),
                new TreeSet<String>(Arrays.asList(((String) sent.get("selectSeat")).split(","))));
        assertEquals("2", sent.get("nooftickets"));
    }

    @Test
    public void seatCountMustMatchTheTickets() throws Exception {
        int sent = ServerPhone.server.seen.size();
        choose(1);
        assertEquals("Error: Choose one seat per ticket.", text(ServerPhone.settle()));
        assertEquals(sent + 2, ServerPhone.server.seen.size()); // the tickets and seats screens only
    }

    @Test
    public void aSeatTakenByOneBookingIsRefusedToTheNext() throws Exception {
        choose(0, 1);
        Phone.waitFor("seatcheck");
        Phone.press(-6); // Submit: the server's reply is checked (332)
        Phone.waitFor("formdone");
        choose(1, 2);
        Phone.waitFor("seatcheck");
        Phone.press(-6);
        assertEquals("Error: These seats are no longer free.", text(ServerPhone.settle()));
    }
}
