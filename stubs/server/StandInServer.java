// Stands for the programs' server (www.appvendor.example), which can't be had here: a small HTTP
// server on loopback that the programs reach as their HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), and directly as the raw APN socket (socket://127.0.0.1:PORT). As the
// HTTPS proxy (-Dhttps.proxyHost/-Dhttps.proxyPort) it answers CONNECT itself, over TLS with its own
// certificate for the programs' host, which the JDK's keytool makes at its first start in
// target/stand-in.p12 and a program's JVM trusts with -Djavax.net.ssl.trustStore=target/stand-in.p12
// -Djavax.net.ssl.trustStorePassword=stand-in. Framed requests (*.action) go to Exchange; any other
// path (the GPRS check's /GprsTest) is answered 200, after a delay a test may set.
//
// Start before a program (port 8080):
//   mvn -q test-compile exec:exec -Dexec.classpathScope=test -Dmain=server.StandInServer -Djvm.args=-Dport=8080
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {

    /** What the stand-in received: one entry per request, for the tests to read. */
    public static final class Seen {
        public String path;
        /** true when it came as a proxy request (absolute URL or CONNECT), false on the raw APN socket. */
        public boolean proxied;
        /** true when it came over TLS (CONNECT). */
        public boolean tls;
        /** Header slot 4: 10 HTTP, 20 HTTPS, 30 HTTPS_MAC, +1 encrypted; -1 unframed. */
        public long scheme = -1;
        /** "rsa" (key message), "session" (session key) or null (clear). */
        public String keying;
        /** The request's MAC verified, and with which key ("token", "otac", "verifier", "ulc"). */
        public String macKey;
        /** The status code answered in the reply header (0 ok). */
        public long status;
        /** The request's message, decoded. */
        public unnamed.TypedVector message;

        public String toString() {
            return path + " proxied=" + proxied + " scheme=" + scheme + " keying=" + keying
                    + " mac=" + macKey + " status=" + status;
        }
    }

    /** The stand-in's key store (its certificate for the programs' host), which a program's JVM trusts. */
    public static final String KEY_STORE = "target/stand-in.p12", KEY_STORE_PASSWORD = "stand-in";

    private static StandInServer running;

    public final Vector seen = new Vector();
    final Exchange exchange;
    private final ServerSocket socket;
    private final SSLContext tls;
    private volatile long gprsDelay;

    private StandInServer(int port) throws Exception {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        tls = tls(new File(KEY_STORE), KEY_STORE_PASSWORD.toCharArray());
        exchange = new Exchange(new ServerData(socket.getLocalPort()));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "stand-in server");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the stand-in on the port (0: any free one) and returns it. */
    public static synchronized StandInServer start(int port) throws Exception {
        stop();
        running = new StandInServer(port);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException e) {
            }
            running = null;
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The next {@code times} framed requests are answered with this status code and message. */
    public void failNext(long code, String message, int times) {
        exchange.failNext(code, message, times);
    }

    /** As failNext, once the next {@code skip} framed requests have been answered. */
    public void failAfter(int skip, long code, String message) {
        synchronized (exchange) {
            exchange.failSkip = skip;
            exchange.failNext(code, message, 1);
        }
    }

    /** As a device's activation in an earlier run left the account: its PIN verifier (SHA-1 of salt and PIN). */
    public void activated(long userId, byte[] verifier) {
        exchange.data.userById(userId).verifier = verifier;
    }

    /** The replies to the GPRS check's requests (not framed) come this many ms late. */
    public void delayGprsCheck(long ms) {
        gprsDelay = ms;
    }

    /** The next MAC'd reply carries a MAC that is not the reply's. */
    public void corruptNextMac() {
        exchange.corruptNextMac = true;
    }

    public synchronized Seen last() {
        return seen.isEmpty() ? null : (Seen) seen.lastElement();
    }

    public static void main(String[] args) throws Exception {
        // the port: the first argument when it is a number, else -Dport, else 8080
        StandInServer s = start(args.length > 0 && args[0].matches("[0-9]+") ? Integer.parseInt(args[0])
                : Integer.getInteger("port", 8080).intValue());
        System.out.println("stand-in server on 127.0.0.1:" + s.port()
                + "; start a program with -Djvm.args=\"-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + s.port() + "\" (GprsApplication: also -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.port()
                + " -Djavax.net.ssl.trustStore=" + KEY_STORE + " -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket c = socket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(c, false);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The key store (made by keytool when missing) as the server side of TLS. */
    private static SSLContext tls(File store, char[] password) throws Exception {
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                    "-alias", "stand-in", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.appvendor.example",
                    "-ext", "SAN=dns:www.appvendor.example").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void serve(Socket c, boolean overTls) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String requestLine = line(in);
            String[] parts = requestLine.split(" ");
            int length = -1;
            boolean chunked = false;
            String h;
            while ((h = line(in)).length() > 0) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                } else if (lower.startsWith("transfer-encoding:") && lower.indexOf("chunked") > 0) {
                    chunked = true;
                }
            }
            if (parts.length > 1 && parts[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true);
                tunnel.setUseClientMode(false);
                serve(tunnel, true);
                return;
            }
            if (parts.length < 2) {
                respond(out, "405 Method Not Allowed", new byte[0]);
                return;
            }
            byte[] body = chunked ? chunks(in) : new byte[Math.max(length, 0)];
            if (!chunked) {
                in.readFully(body);
            }
            Seen s = new Seen();
            s.proxied = overTls || parts[1].startsWith("http://");
            s.tls = overTls;
            String path = parts[1].startsWith("http://") ? parts[1].substring(parts[1].indexOf('/', 7)) : parts[1];
            s.path = path;
            byte[] reply;
            if (path.indexOf(".action") > 0) {
                reply = exchange.handle(path, body, s);
            } else {
                Thread.sleep(gprsDelay);
                reply = new byte[0];
            }
            synchronized (this) {
                seen.addElement(s);
            }
            respond(out, "200 OK", reply);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/binary\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') {
                b.append((char) ch);
            }
        }
        return b.toString();
    }

    private static byte[] chunks(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n;
        while ((n = Integer.parseInt(line(in).trim().split(";")[0], 16)) > 0) {
            byte[] chunk = new byte[n];
            in.readFully(chunk);
            b.write(chunk);
            line(in);
        }
        line(in);
        return b.toByteArray();
    }
}
