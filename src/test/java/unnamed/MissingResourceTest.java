package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** A start whose theme names a resource that is not there shows the start error message. */
public class MissingResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(Phone.PROGRAM, EarlierStart.changedJad("jad/ri.jad", "theme", "nosuchtheme"));
    }

    @Test
    public void showsApplicationCouldNotBeStarted() throws Exception {
        FormScreen screen = Phone.waitFor("Message Screen");
        String text = ServerPhone.message(screen);
        assertTrue(text, text.contains("Application could not be started"));
    }
}
