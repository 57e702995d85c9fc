package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: ElementCreator, then the program's fallback ScreenFactory, then ActionFactory. */
public class DispatchTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(Phone.PROGRAM, "jad/ri.jad");
        Phone.waitFor("home");
    }

    @Test
    public void idsOfEachFactoryReachTheirHandlers() {
        Object[][] expected = {
                { 3, ScreenDispatcher.class }, { 21, ContentFetchAction.class }, { 33, ActionHandler2.class },
                { 206, StoreContentAction.class }, { 216, UserIdHandler.class }, { 231, CancelAction.class },
                { 101, ActionRouter.class }, { 106, PinVerificationHandler.class }, { 200, ServiceRequest.class } };
        for (Object[] pair : expected) {
            assertEquals("action " + pair[0], pair[1], ElementCreator.create((Integer) pair[0]).getClass());
        }
    }

    @Test
    public void unknownIdShowsTheConfigurationError() throws Exception {
        Hashtable params = new Hashtable();
        params.put("Screen Id", "home");

        RequestDispatcher.dispatch(999, params);

        FormScreen shown = ScreenNavigator.instance.currentScreen();
        assertTrue(shown instanceof MessageScreen);
        String text = ServerPhone.message(shown);
        assertTrue(text, text.contains("Configuration Error :actionId not found for Action 999"));
    }
}
