/*
 * Sends a text message with SMS_TEXT to the number in SMS_NUMBER through the wireless messaging
 * API, then shows a confirmation and an ad if AD_ID is set. A failure becomes a ServiceException:
 * 152 for I/O errors, 153 for a refused permission, and 151 for anything else.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends AsyncActionTask {
		
  public final void onComplete(Hashtable params,
		       Hashtable data) throws Exception {
		MessageScreen messageScreen = new MessageScreen("Confirmation", 1, "SMS has been successfully sent.", 1);
		messageScreen.show();
		if(params.get("AD_ID") != null) {
			AppSettings.showAd(params, 10);
		}
	}

  public final void execute(Hashtable params,
		    Hashtable data) throws Exception {
    params.put("Label", "Sending Message");
    BlockingRequestAction.setPending(null);
    String number = (String)params.get("SMS_NUMBER");
    String msg = (String)params.get("SMS_TEXT");
    sendSms(number, msg);
  }

  public final int getActionId() {
    return 0;
  }

  private void sendSms(final String mobileNo, final String textMessage) {
    MessageConnection connection = null;
    String number = "sms://" + mobileNo;
    try {
      // Open a MessageConnection to the recipient's number.
      connection = (MessageConnection)Connector.open(number);
      TextMessage tMessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      tMessage.setAddress(number);
      tMessage.setPayloadText(textMessage);
      connection.send(tMessage); // send SMS
    } catch (IOException ioException) {
      throw new ServiceException(152, "Unable to send SMS. ");
    } catch (SecurityException secException) {
      throw new ServiceException(153, "Unable to send SMS. ");
    } catch(Exception e) {
      throw new ServiceException(151, "Unable to send SMS. ");
    } finally {
      // The connection is closed whether or not sending worked. An error while closing is ignored,
      // so it cannot replace the send result.
      if (null != connection) {
	/* close connection and do the cleanup */
	try {
	  connection.close();
	} catch(IOException ioException) {}
      }
    }
  }
}
