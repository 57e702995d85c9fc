package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The details form (FormPanel) as a user fills it in: typed fields, a date of birth, a city list,
 * and its submit, which checks PIN = confirm PIN (106) and the date of birth (209) before the
 * values are sent (21).
 */
public class FormTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
        ServerPhone.chooseLabel("Forms");
        Phone.waitFor("forms");
    }

    /** A fresh details form; focus on its first child (the "Check my PIN" text). */
    private static FormPanel open() throws Exception {
        ServerPhone.backTo("forms");
        ServerPhone.chooseLabel("Details");
        return (FormPanel) Phone.waitFor("form").components[0];
    }

    private static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.press(ServerPhone.key(Canvas.DOWN));
        }
    }

    /** Name (TextBox), PIN, confirm PIN and date of birth; focus ends on the date. */
    private static void fill(String pin, String confirm, String dob) throws Exception {
        down(1);
        Phone.press(ServerPhone.key(Canvas.FIRE));
        ServerPhone.enterText("Asha");
        down(1);
        ServerPhone.type(pin);
        down(1);
        ServerPhone.type(confirm);
        down(1);
        ServerPhone.type(dob);
    }

    /** Submit (left soft key); the message screen it leads to, or the next screen. */
    private static FormScreen submit() throws Exception {
        Phone.press(-6);
        return ServerPhone.settle();
    }

    /** A message screen's title and text. */
    private static String text(FormScreen message) throws Exception {
        return ServerPhone.field(message, MessageScreen.class, "title2") + ": " + ServerPhone.message(message);
    }

    @Test
    public void submitSendsTheEnteredValues() throws Exception {
        open();
        fill("1234", "1234", "15061990");
        down(2); // into the city list, onto its second item
        Phone.press(ServerPhone.key(Canvas.FIRE));
        submit();
        Phone.waitFor("formdone");
        Hashtable sent = (Hashtable) ServerPhone.server.last().message.elementAt(5);
        assertEquals("Asha", sent.get("name"));
        assertEquals("1234", sent.get("pin"));
        assertEquals("15061990", sent.get("dob"));
        assertEquals("Mumbai", sent.get("city"));
        assertEquals("BOM", sent.get("city_ID"));
    }

    @Test
    public void numericFieldsTakeDigitKeysUpToTheMaxAndClear() throws Exception {
        FormPanel form = open();
        down(2);
        ServerPhone.type("12345");
        assertEquals("1234", form.items[2].getProperties().get("pin"));
        assertEquals("[Submit, Back, Clear]", ServerPhone.softKeys(ScreenNavigator.instance.currentScreen()));
        Phone.press(-7); // Clear
        assertEquals("123", form.items[2].getProperties().get("pin"));
    }

    @Test
    public void aFieldBelowItsMinLengthStopsTheSubmit() throws Exception {
        open();
        fill("12", "12", "15061990");
        int sent = ServerPhone.server.seen.size();
        FormScreen message = submit();
        assertEquals("Invalid Input: Invalid value entered for PIN", text(message));
        assertEquals(sent, ServerPhone.server.seen.size());
    }

    @Test
    public void dateOfBirthMustBeCompleteWithinOneHundredFiftyYearsAndPast() throws Exception {
        open();
        fill("1234", "1234", "1506");
        FormScreen message = submit();
        assertEquals("Invalid Input: Invalid Date Entered in Date of birth", text(message));
        for (String dob : new String[] { "01012999", "01011850" }) {
            open();
            fill("1234", "1234", dob);
            message = submit();
            assertEquals(dob, "Error: Enter a valid date of birth.", text(message));
        }
    }

    @Test
    public void pinMustMatchAndItsFieldsExist() throws Exception {
        open();
        fill("1234", "4321", "15061990");
        assertEquals("Error: Error 100: PIN Verification Failed", text(submit()));
        open();
        Phone.press(ServerPhone.key(Canvas.FIRE)); // "Check my PIN" names a field the form lacks
        assertEquals("Error: Error 100: There is no field with name repin", text(ServerPhone.settle()));
    }

    @Test
    public void imageFieldFiresItsPacket() throws Exception {
        open();
        down(8);
        Phone.press(ServerPhone.key(Canvas.FIRE));
        FormScreen message = ServerPhone.settle();
        assertEquals("Offer: Ten percent off.", text(message));
    }
}
