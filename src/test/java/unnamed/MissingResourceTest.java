package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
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
        Field lines = MessageScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        String text = String.join(" ", (String[]) lines.get(screen));
        assertTrue(text, text.contains("Application could not be started"));
    }
}
