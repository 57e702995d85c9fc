package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catalogue's sign-up link (48): action 11 asks the phone (MIDlet.platformRequest) to open the
 * download URL with the application, version and the item's mobile number, then the screen's and
 * the server's extra parameters; the program then closes.
 */
public class CatalogueSignupLinkTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        CatalogueUpgradeLinkTest.openCatalogue();
    }

    @Test
    public void signupLinkOpensDownloadUrlWithParameters() throws Exception {
        ServerPhone.chooseLabel("Sign up");
        assertEquals(AppSettings.downloadUrl + "?appId=" + AppSettings.applicationId + "&appVersion="
                + AppSettings.middletVersion + "&mobileNumber=9800000001&ref=catalogue&channel=GPRS",
                CatalogueUpgradeLinkTest.urls.poll(5, TimeUnit.SECONDS));
    }
}
