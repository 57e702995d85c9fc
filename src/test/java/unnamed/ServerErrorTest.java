package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A status code in the reply header shows the program's message by its severity (the code's last
 * digit): 1 OK; 2 Retry/Cancel, and Retry resends; 3 is resent by the transport itself until the
 * retry limit, which turns it into 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerErrorTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        ServerPhone.openServices();
    }

    @Test
    public void a_severityOneShowsOk() throws Exception {
        FormScreen dialog = ServerPhone.dialogOf(5); // content the server doesn't hold
        assertEquals("Error 20101: The requested content is not available.", ServerPhone.message(dialog));
        assertEquals("[OK]", ServerPhone.softKeys(dialog));
        Phone.press(-7);
    }

    @Test
    public void b_severityTwoOffersRetryWhichResends() throws Exception {
        ServerPhone.server.failNext(20012, "The service is busy.", 1);
        FormScreen dialog = ServerPhone.dialogOf(0);
        assertEquals("Error 20012: The service is busy.", ServerPhone.message(dialog));
        assertEquals("[Retry, Cancel]", ServerPhone.softKeys(dialog));
        int before = ServerPhone.server.seen.size();
        Phone.press(-6); // Retry
        Phone.waitFor("news");
        assertEquals(before + 1, ServerPhone.server.seen.size());
        assertEquals(0L, ServerPhone.server.last().status);
        Phone.press(-7);
    }

    @Test
    public void c_severityThreeIsResentThenOffersRetry() throws Exception {
        ServerPhone.server.failNext(20013, "Please try again.", 10);
        int before = ServerPhone.server.seen.size();
        FormScreen dialog = ServerPhone.dialogOf(0);
        assertEquals(NetworkService.maxRetries, ServerPhone.server.seen.size() - before);
        assertEquals("Error 20013: Please try again.", ServerPhone.message(dialog));
        assertEquals("[Retry, Cancel]", ServerPhone.softKeys(dialog));
        ServerPhone.server.failNext(0, null, 0);
        Phone.press(-7);
    }
}
