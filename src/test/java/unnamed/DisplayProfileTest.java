package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.AdsData;

/**
 * The display profile (piggyback 1200), queued at start, rides on requests until the server
 * accepts it (marker 0); then the display_profile store is made and it is sent no more.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DisplayProfileTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        ServerPhone.start();
        AdsData.refuseProfile(1);
        ServerPhone.openServices();
    }

    @Test
    public void a_refusedProfileIsQueuedAgain() throws Exception {
        assertEquals(1, AdsData.profilesSeen());
        assertFalse(RecordStoreManager.openStore("display_profile"));
    }

    @Test
    public void b_acceptedProfileMakesTheStoreAndIsNotSentAgain() throws Exception {
        ServerPhone.chooseLabel("News");
        Phone.waitFor("news");
        assertEquals(2, AdsData.profilesSeen());
        assertTrue(RecordStoreManager.openStore("display_profile"));
        Phone.press(-7);
        ServerPhone.chooseLabel("News");
        Phone.waitFor("news");
        assertEquals(2, AdsData.profilesSeen());
    }
}
