// Stands for the phone's SMS service (JSR-120 sms:// connections). MicroEmulator's Connector opens a
// URL with the class org.microemu.cldc.<scheme>.Connection (else com.sun.cdc.io.j2me.<scheme>.Protocol,
// only when the first is missing); microemu-jsr-120 ships org.microemu.cldc.sms.Connection, which
// opens nothing (its open returns null). This class has that same name: stubs/ is compiled into
// the test classes, which come before the dependencies on the test classpath (surefire's, and
// exec:exec's with -Dexec.classpathScope=test), so MicroEmulator finds this one. It sends nothing:
// it keeps each text message it is given (recipient address and text) in `sent`, in the order
// given, and prints it on standard output. failNext makes the next send throw as a phone does
// (IOException: network failure; SecurityException: sending not allowed).
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Each message sent: String[] {recipient address, text}. */
    public static final Vector sent = new Vector();

    private static Exception failure;

    private String address;

    /** The next send throws e (an IOException or a RuntimeException). */
    public static void failNext(Exception e) {
        failure = e;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages here: " + type);
        }
        Text t = new Text();
        t.setAddress(to);
        return t;
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages here");
    }

    public void send(Message m) throws IOException {
        Exception f = failure;
        failure = null;
        if (f instanceof IOException) {
            throw (IOException) f;
        } else if (f != null) {
            throw (RuntimeException) f;
        }
        TextMessage t = (TextMessage) m;
        sent.addElement(new String[] { t.getAddress(), t.getPayloadText() });
        System.out.println("SMS to " + t.getAddress() + ": " + t.getPayloadText());
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String s) {
            text = s;
        }
    }
}
