/*
 * Runs one device action per event, chosen by the action type fixed at construction: 9 dials a
 * number, 10 sends an SMS, 11 opens a URL, and any other value does nothing. handle reads the
 * action's inputs from the event table and, once the action returns, logs an ad event when the
 * table holds AD_ID. Dialing and URL opening run on the caller's thread and throw ServiceException
 * on failure. SMS sending passes number and text to run() through fields and a new thread, so
 * sendSms must set both fields before starting it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ActionRunner implements EventHandler, Runnable {

    /**
     * Also used as the detail text of the ad log entry; for example, 10 is logged as "10".
     */
    private int actionType;
    private long adId;
    private int adLocation;
    private short adType;
    /**
     * Written by sendSms just before the thread starts, and read by run on that thread.
     */
    private String smsNumber;
    private String smsText;

    public ActionRunner(int actionType) {
        this.actionType = actionType;
    }

    public void handle(Hashtable event, Hashtable result) {
        switch (actionType) {
            case 9: // dial a phone number
                dialPhone(event);
                break;
            case 10: // send an SMS
                sendSms(event);
                break;
            case 11: // open a URL
                openUrl(event);
                break;
            default:
                break;
        }
        // Tracking runs only after the action returns normally. A ServiceException from dialing or
        // opening a URL skips it.
        if (event.get("AD_ID") != null) {
            trackAd(event);
        }

    }

    private void trackAd(Hashtable event) {
        adId = Long.parseLong((String) event.get("AD_ID"));
        adType = Short.parseShort((String) event.get("AD_TYPE"));
        adLocation = Integer.parseInt((String) event.get("AD_LOCATION"));
        // Logging needs both the ID and the type to be nonzero, while the location may be zero.
        // For example, AD_ID "0" parses to 0 and nothing is logged.
        if (adId != 0 && adType != 0) {
            AdStore.instance.logEventWithDetail(adId, adType, adLocation, "" + actionType);
        }
    }

    private void dialPhone(Hashtable event) {
        String phone = (String) event.get("PHONE_NUMBER");
        try {
            // A true result makes the app quit. False repaints and re-shows the current screen so
            // it comes back into view.
            boolean calling = AppMidlet.instance.platformRequest("tel:" + phone);
            if (calling) {
                AppMidlet.instance.quit();
            } else {
                ScreenNavigator.instance.currentScreen().paint();
                ScreenNavigator.instance.currentScreen().onShow();
            }
        } catch (ConnectionNotFoundException ex) {
            throw new ServiceException(140, "Unable to Dial. This operation may not be supported on your phone.  " + phone);
        }
    }

    private void sendSms(Hashtable event) {
        smsNumber = (String) event.get("SMS_NUMBER");
        smsText = (String) event.get("SMS_TEXT");
        // Sending runs off the caller's thread, so handle returns and tracking runs before the SMS
        // goes out. Send failures never reach handle's caller.
        Thread thread = new Thread(this);
        thread.start();
    }

    private void sendSmsMessage(String number, String text) {
        MessageConnection smsconn = null;

        String fullNumber = "sms://" + number;

        try {
            smsconn = (MessageConnection) Connector.open(fullNumber);
        } catch (Exception e) {
            throw new ServiceException(151, "Unable to send SMS. ");
        }

        TextMessage msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);

        msg.setAddress(fullNumber);
        msg.setPayloadText(text);

        // Each failure maps to its own code: 152 for IO, 153 for a permission denial, 151 for
        // anything else. An exception from close in finally replaces any earlier one.
        try {
            smsconn.send(msg);
        } catch (IOException ex) {
            throw new ServiceException(152, "Unable to send SMS. ");
        } catch (SecurityException ex) {
            throw new ServiceException(153, "Unable to send SMS. ");
        } catch (Exception ex) {
            throw new ServiceException(151, "Unable to send SMS. ");
        } finally {
            if (smsconn != null) {
                try {
                    smsconn.close();
                } catch (IOException e) {
                    throw new ServiceException(151, "Unable to send SMS. ");
                }
            }
        }
    }

    private void openUrl(Hashtable event) {
        String url = (String) event.get("URL");
        String shouldClose = (String) event.get("SHOULD_CLOSE");
        try {
            AppMidlet.instance.platformRequest(url);
            // Only the exact string "true" quits. A missing or different value repaints the
            // current screen, and an exception from that also becomes code 141.
            if (shouldClose != null && shouldClose.equals("true")) {
                AppMidlet.instance.quit();
            } else {
                ScreenNavigator.instance.currentScreen().paint();
                ScreenNavigator.instance.currentScreen().onShow();
            }
        } catch (Exception ex) {
            throw new ServiceException(141, "Unable to connect to URL. This operation may not be supported on your phone.");
        }
    }

    public void run() {
        // success stays false when sendSmsMessage throws, so the confirmation appears only after
        // both the send and the close complete.
        boolean success = false;
        try {
            sendSmsMessage(smsNumber, smsText);
            success = true;
        } catch (ServiceException ex) {
            ScreenNavigator.instance.currentScreen().paint();
            ScreenNavigator.instance.currentScreen().onShow();
        } catch (OutOfMemoryError error) {
            // ignored; no confirmation is shown
        }
        if (success) {
            MessageScreen messageScreen = new MessageScreen("Confirmation", 1, "SMS has been successfully sent.", 1);
            messageScreen.show();
        }
    }
}
