/*
 * Sends one service request over HTTP and returns the decoded reply. doRequest builds the action
 * URL from params and settings. buildRequest wraps the encoded request with a header, an
 * optionally encrypted body and an optional MAC. postBytes, or postRaw when a GPRS APN is set,
 * sends it, and parseResponse checks and unwraps the reply. The instance keeps session state
 * across calls (action suffix, pending and session keys, MAC token) until onBegin clears it, and
 * failures surface as ServiceException, some of which doRequest retries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

public class HttpTransport extends NetworkService {
    /**
     * Set by createKeyMessage and read by parseResponse; it becomes null again once a reply
     * delivers keys in header slot 11.
     */
    private byte[] pendingKey;
    /**
     * Taken from header slot 9 of every reply, so a null there clears it; it is appended to the
     * next action URL and echoed in request header slot 9.
     */
    private String actionSuffix;
    /**
     * While null, each encrypted request carries a fresh key message; once set, it encrypts
     * request bodies and decrypts reply bodies until onBegin clears it.
     */
    private byte[] sessionKey;
    /**
     * Static, so all instances share the open connection: postBytes sets it, and close and reset
     * use it.
     */
    private static HttpConnection connection;
    /**
     * Set at the start of each doRequest; it decides body encryption in both directions and adds 1
     * to the scheme code sent in the header.
     */
    private boolean encrypted;

    public final TypedVector doRequest(Hashtable params, TypedVector request) {
        String actionName = null;
        String base = null;

        try {


            final boolean https = AppSettings.usesHttps(params);
            encrypted = https;

            String host = null;
            if ((host = (String) params.get("Host")) == null) {
                host = AppSettings.baseUrl;
            }
            String scheme;
            if ((scheme = (String) params.get("Comms Scheme")) == null) {
                scheme = AppSettings.defaultCommsScheme;
            }

            // HTTPS is used only when the scheme name contains HTTPS and gprsFlag is off;
            // otherwise plain http is used, even for an HTTPS scheme.
            if (scheme.indexOf("HTTPS") >= 0 && !AppSettings.gprsFlag) {
                base = "https://" + host;
            } else {
                base = "http://" + host;
            }

            // Any scheme containing MAC signs the request and requires a signed reply.
            final boolean mac = (scheme.indexOf("MAC") >= 0);
            final String actionPath = base + params.get("Server Action Name");
            final String serviceId = (String) params.get("SequenceNo");
            // Example: host h, Server Action Name /svc and SequenceNo 5 give h/svc.5 after the
            // scheme prefix, then h/svc.5.action, followed by any suffix from the last reply. An
            // empty or absent SequenceNo drops the .5 part.
            if (serviceId != null && !serviceId.equals("")) {
                base = actionPath + "." + (serviceId);
            } else {
                base = actionPath;
            }

            actionName = base + ".action";
            if (actionSuffix != null) {
                actionName += actionSuffix;
            }


            final byte[] rawRequest = buildRequest(mac, request, scheme);


            // With a GPRS APN, the request is written by hand over a raw stream, so the URL is
            // split into the Host header and the request path.
            byte[] data = null;
            if (AppSettings.gprsApn != null) {
                final String[] hostAndPath = splitUrl(actionName);
                data = postRaw(hostAndPath[0], hostAndPath[1], rawRequest);
            } else {
                data = postBytes(actionName, rawRequest);
            }
            return parseResponse(mac, data);
        } catch (ServiceException e) {
            final long code;
            // Code 1000 is passed on unchanged, without calling deny.
            if ((code = e.code) == 1000L) {
                throw e;
            }

            BlockingRequestAction.deny();
            // Code 99 drops the session state through onBegin before retrying, so the retry uses
            // the built-in MAC key and, for an encrypted scheme, sends a new key message. Severity
            // 3 retries with the state kept, and anything else is rethrown; checkHttpStatus gives
            // severity 3 to statuses 400, 502 and 504.
            if (code == 99L) {
                onBegin();
                return requestWithRetry(params, request, e);
            } else if (e.severity == 3) {
                return requestWithRetry(params, request, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Layout is [[header, body, pending packet], mac]. Without a session key, the body is
     * RSA-encrypted and a key message goes into header slot 11. With a session key, the body is
     * encrypted. The MAC covers the encoded inner vector and is null when unsigned.
     */
    public final byte[] buildRequest(boolean signed, TypedVector request, String commsScheme) {

        final TypedVector header = new TypedVector();
        fillHeader(header, commsScheme);
        final TypedVector payloadAndPending = new TypedVector();
        payloadAndPending.addElement(header);

        byte[] body = TylvCodec.encode(request);
        // The body is encrypted before the MAC is computed, so the MAC covers the ciphertext.
        if (encrypted) {
            if (sessionKey == null) {
                body = CryptoUtils.rsaEncrypt(body);
                // fillHeader leaves twelve slots, so index 11 is the last one and replaces a
                // placeholder null.
                header.setElementAt(createKeyMessage(), 11);
            } else {
                body = CryptoUtils.encrypt(body, sessionKey);
            }
        }

        payloadAndPending.addElement(body);
        // Whatever PiggybackManager has pending goes along in slot 2; parseResponse hands the
        // reply's slot 2 back to it.
        payloadAndPending.addElement(PiggybackManager.instance.getPendingPacket());


        final TypedVector payload = new TypedVector();
        payload.addElement(payloadAndPending);

        byte[] mac = null;
        if (signed) {
            byte[] data = TylvCodec.encode(payloadAndPending);
            // Once a MAC token has arrived (hasMacToken), the MAC uses macToken. Before that
            // it uses the built-in secret key.
            if (hasMacToken) {
                mac = CryptoUtils.computeHmac(macToken, data);
            } else {
                mac = CryptoUtils.computeHmac(CryptoUtils.secretKey, data);
            }
        }
        payload.addElement(mac);
        return TylvCodec.encode(payload);
    }

    private TypedVector createKeyMessage() {
        // A fresh 16-byte key goes RSA-encrypted. The reply body and session key are decrypted with
        // it, and it is cleared once the session key arrives.
        pendingKey = CryptoUtils.randomBytes(16);

        TypedVector vector = new TypedVector();
        vector.addElement(CryptoUtils.rsaEncrypt(pendingKey));

        TypedVector keyConfig = new TypedVector();
        keyConfig.addElement(AppSettings.keyId);
        keyConfig.addElement(null);

        vector.addElement(keyConfig);

        return vector;
    }

    /**
     * Writes the twelve request header slots in a fixed order: 0 user id, 1 retryCode, 2 device
     * class, 3 version, 4 scheme code, 5 message id, 9 actionSuffix, with null or zero elsewhere.
     * buildRequest relies on slot 11 existing, and the reply header uses slots 7 to 11 for code,
     * message, suffix, token and keys.
     */
    private void fillHeader(TypedVector vector, String commsScheme) {
        vector.addLong(AppSettings.userId);
        vector.addShort(retryCode);
        vector.addElement(AppSettings.deviceSoftwareClass);
        vector.addElement(AppSettings.versionString);
        vector.addLong(schemeToCode(commsScheme));
        vector.addElement(nextMessageId());
        vector.addElement(null);
        vector.addLong(0L);
        vector.addElement(null);
        vector.addElement(actionSuffix);
        vector.addElement(null);
        vector.addElement(null);
    }

    /**
     * Unwraps a reply laid out like the request. The steps run in a set order: read the error
     * code, check the MAC, pass on the piggyback data and suffix, store the token and keys,
     * decrypt the body, and only then either throw the error or decode the body.
     */
    public final TypedVector parseResponse(boolean signed, byte[] bytes) {
        byte[] mac = null;


        TypedVector payloadAndPending = null;
        TypedVector payload = null;
        try {
            payload = TylvCodec.decode(bytes);
            payloadAndPending = payload.getVector(0);
            mac = (byte[]) payload.getObject(1);
            // From here on, payload holds the header vector, so its slot reads are header fields.
            payload = payloadAndPending.getVector(0);
        } catch (Exception e) {
            // Any decode or shape failure becomes code 283 with severity 1, which doRequest
            // rethrows rather than retries.
            throw new ServiceException(283,
                    "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.",
                    1);
        }

        String responseMessage = null;
        int severity = 0;
        int isError = 0;

        long code = 0L;
        // A nonzero code in header slot 7 marks an error, with its message in slot 8 and severity
        // derived from the code. It is thrown only after the key handling below, so a signed error
        // reply can still deliver key material.
        code = payload.getLong(7);
        if (code != 0L) {
            isError = 1;
            responseMessage = payload.getString(8);
            severity = severityOf(code);
        }

        // The MAC is checked whenever the scheme asks for it. Only an error reply may come without
        // one (a server that could not authenticate the request has no key to sign it with), and
        // then nothing but its error is taken from it.
        if (signed && (mac != null || isError == 0)) {
            // The MAC must be checked on the bytes as received, because later steps overwrite slot
            // 1 of payloadAndPending with the decrypted body, which would change the re-encoding.
            boolean macVerified = false;
            if (hasMacToken) {
                macVerified = mac != null && CryptoUtils.verifyMac(TylvCodec.encode(payloadAndPending), mac, macToken);
            } else {
                macVerified = mac != null && CryptoUtils.verifyMac(TylvCodec.encode(payloadAndPending), mac, CryptoUtils.secretKey);
            }
            if (!macVerified) {
                throw new ServiceException(257,
                        "Server's response could not be authenticated. Please try again.", 2);
            }
        } else if (signed) {
            throw new ServiceException(code, responseMessage, severity);
        }
        // Piggyback data is passed on only after the MAC check, and for error replies too.
        PiggybackManager.instance.handleResponse(payloadAndPending.getVector(2));
        actionSuffix = payload.getString(9);

        boolean receivedKeyToken = false;
        // A token is taken only while none is held. Later tokens in slot 10 are ignored until
        // onBegin resets.
        if (actionSuffix != null && payload.elementAt(10) != null && !hasMacToken) {
            // The reply carrying the token was verified with the built-in secret key, since
            // hasMacToken was still false at the check; requests after it use the token.
            macToken = payload.getBytes(10);
            clearCache();
            hasMacToken = true;
            receivedKeyToken = true;
        }

        if (encrypted) {
            byte[] raw = payloadAndPending.getBytes(1);
            // With a session key, a good reply's body is decrypted in place; an error reply's body
            // is left as it is because it is never decoded.
            if (sessionKey != null && isError == 0) {
                raw = CryptoUtils.decrypt(raw, sessionKey);
                payloadAndPending.setElementAt(raw, 1);
            } else {
                // This branch also runs for error replies. A body sent before any session key was
                // encrypted under pendingKey, and the keys in slot 11 are unwrapped with that same
                // key, so pendingKey is cleared only after both.
                if (isError == 0) {
                    raw = CryptoUtils.decrypt(raw, pendingKey);
                    payloadAndPending.setElementAt(raw, 1);
                }

                TypedVector keys = payload.getVector(11);
                if (keys != null) {
                    sessionKey = CryptoUtils.decrypt(keys.getBytes(0), pendingKey);
                    AppSettings.applyKeyResponse(keys.getVector(1), pendingKey);
                    pendingKey = null;
                }

            }
        }
        // The token arrives encrypted under the session key, so it is decrypted once that key is
        // known, which may be from this same reply; otherwise it is kept as received.
        if (receivedKeyToken && sessionKey != null) {
            macToken = CryptoUtils.decrypt(macToken, sessionKey);
        }
        if (isError != 0) {
            throw new ServiceException(code, responseMessage, severity);
        }

        // For encrypted schemes, slot 1 now holds plaintext, so decoding it yields the reply
        // vector.
        return TylvCodec.decode(payloadAndPending.getBytes(1));
    }


    /**
     * Posts data over HttpConnection and returns the body. Failures map to ServiceException codes:
     * 262 for a denied permission, 256 for no connection, 253 for a certificate error, and 254 for
     * other I/O, including a short body. Status errors come from checkHttpStatus.
     */
    public byte[] postBytes(String url, byte[] data) {
        DataOutputStream dos = null;
        int len = 0;
        connection = null;

        try {
            AppSettings.checkCancelled();
            // read/write mode with timeout exceptions enabled

            connection = (HttpConnection) Connector
                    .open(url, Connector.READ_WRITE, true);

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/binary");
            connection.setRequestProperty("Content-Length", new Integer(data.length)
                    .toString());

            AppSettings.checkCancelled();
            dos = connection.openDataOutputStream();
            dos.write(data);
            len = connection.getResponseCode();

            AppSettings.checkCancelled();
            checkHttpStatus(len);
            return readBody(connection.getLength());
        } catch (SecurityException e) {
            throw new ServiceException(262,
                    "Please allow the application to make connection. Note: You will have to restart the application to try again.",
                    1);
        } catch (ConnectionNotFoundException e) {
            // This catch must come before the IOException one, because ConnectionNotFoundException
            // is an IOException.
            throw new ServiceException(256,
                    "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity. If the problem still persists, contact Acme customer support at care@acme.example.",
                    2);
        } catch (IOException e) {
            // In MIDP, CertificateException is an IOException, so it is picked out here and its
            // message is shown.
            if (e instanceof CertificateException) {
                throw new ServiceException(253,
                        "Untrusted Server: " + e.getMessage(), 1);
            } else {
                throw new ServiceException(254,
                        "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.",
                        2);
            }
        } finally {
            // Each close has its own try, so a null stream or connection, or a failing close, is
            // ignored and does not replace the result or exception.
            try {
                connection.close();
            } catch (Exception e) {
            }
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends a hand-built HTTP/1.1 POST over a StreamConnection opened on AppSettings.gprsApn, with
     * the user-agent and profile headers from settings. Connection: close makes the server end the
     * stream, which the read loop below waits for.
     */
    public final byte[] postRaw(String host, String path, byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamConnection sc = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        byte[] dataToWrite = null;
        byte[] result = null;
        String contentLength = "Content-Length: " + data.length;
        String profile = AppSettings.deviceProfile;
        String useragent = AppSettings.userAgent;
        String useragentHeader = "user-agent: " + useragent;
        String profileHeader = "profile: " + profile;
        String messageBuffer = "POST " + path + " HTTP/1.1" + "\r\n";
        messageBuffer += "Content-Type: application/binary" + "\r\n";
        messageBuffer += contentLength + "\r\n";
        messageBuffer += "Host: " + host + "\r\n";
        messageBuffer += useragentHeader + "\r\n";
        messageBuffer += profileHeader + "\r\n";
        messageBuffer += "Connection: close" + "\r\n";
        messageBuffer += "\r\n";
        try {
            sc = (StreamConnection) Connector.open(AppSettings.gprsApn);
            os = sc.openDataOutputStream();
            // Send the raw request header followed by the body
            dataToWrite = messageBuffer.getBytes();
            os.write(dataToWrite);
            os.write(data);
            os.flush();
            // Read the whole response, then split status line and body
            is = sc.openDataInputStream();
            int ch;
            while ((ch = is.read()) != -1) {
                bos.write(ch);
            }
            byte[] responseData = bos.toByteArray();
            // The status is parsed and the headers are stripped before checkHttpStatus runs. A
            // missing connection lands in the IOException branch as 254, since there is no
            // separate catch for it here.
            int responseCode = parseStatusCode(responseData);
            result = stripHeaders(responseData);
            checkHttpStatus(responseCode);
            AppSettings.checkCancelled();
            return result;
        } catch (SecurityException e) {
            throw new ServiceException(262,
                    "Please allow the application to make connection. Note: You will have to restart the application to try again.",
                    1);
        } catch (IOException e) {
            throw new ServiceException(254,
                    "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.",
                    2);
        } finally {
            try {
                sc.close();
            } catch (Exception e) {
            }
            try {
                os.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The host starts after the prefix (8 characters for https, 7 for http) and runs to the next
     * slash. Appending a slash and cutting at the last slash returns the tail unchanged, so the
     * path is everything from that slash on: h/svc.action after the http prefix gives host h and
     * path /svc.action.
     */
    private String[] splitUrl(String actionName) {
        String[] values = new String[2];

        int hostBeg = 0;
        if (actionName.indexOf("https") != -1) {
            hostBeg = 8;
        } else {
            hostBeg = 7;
        }
        int pathEnd = actionName.indexOf("/", hostBeg);
        String host = actionName.substring(hostBeg, pathEnd);
        String actionNameTemp = actionName.substring(pathEnd, actionName.length()) + "/";
        String path = actionNameTemp.substring(0, actionNameTemp.lastIndexOf('/'));
        values[0] = host;
        values[1] = path;
        return values;
    }

    /**
     * Reads bytes 9 to 11 as the code; in a status line such as HTTP/1.1 200 OK, those are the
     * digits 200.
     */
    private int parseStatusCode(byte[] responseData) {
        String statusCode = "";

        int i = 0;
        for (i = 9; i <= 11; i++) {
            statusCode += (char) responseData[i];
        }

        return Integer.parseInt(statusCode);
    }

    /**
     * Returns the bytes after the first CR LF CR LF, which is the body after the blank line that
     * ends the headers.
     */
    private byte[] stripHeaders(byte[] responseData) {
        byte[] CRLF_BYTES = {'\r', '\n', '\r', '\n'};
        int newStart = 0;
        byte[] ret = null;
        for (int j = 0; j < responseData.length; j++) {
            if (responseData[j] == CRLF_BYTES[0] && responseData[j + 1] == CRLF_BYTES[1] && responseData[j + 2] == CRLF_BYTES[2] && responseData[j + 3] == CRLF_BYTES[3]) {
                newStart = j + 4;
                break;
            }
        }

        ret = new byte[responseData.length - newStart];
        System.arraycopy(responseData, newStart, ret, 0, ret.length);
        return ret;
    }

    /**
     * Only 200 passes. Severity decides what doRequest does: 400, 502 and 504 get severity 3 and
     * are retried, and every other status gets severity 2 and is rethrown.
     */
    public static final void checkHttpStatus(int status) {
        if (status == 200) {
            return;
        }
        if (status == 404) {
            throw new ServiceException(status, "System is unable to process your request. Please try again later.",
                    2);
        } else if (status == 400) {
            throw new ServiceException(status, "Request could not be understood. Please try again.",
                    3);
        } else if (status == 500) {
            throw new ServiceException(status, "The server is unable to process your request at this time. Please try again later.",
                    2);
        } else if (status == 502) {
            throw new ServiceException(status, "The server is unable to process your request at this time. Please try again later.",
                    3);
        } else if (status == 503) {
            throw new ServiceException(status,
                    "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity. If the problem still persists, contact Acme customer support at care@acme.example.",
                    2);
        } else if (status == 504) {
            throw new ServiceException(status, "The server is unable to process your request at this time. Please try again later.",
                    3);
        } else {
            throw new ServiceException(status, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.",
                    2);
        }
    }

    /**
     * The id is kept in record 1 of user_msg_id. On first use, or if the read fails, it is seeded
     * with the current time in milliseconds and inserted; after that, each call adds 1 and saves,
     * so a stored 5000 gives 5001. fillHeader calls this once per request.
     */
    private String nextMessageId() {
        TypedVector vector = null;
        try {
            vector = RecordStoreManager
                    .getRecord("user_msg_id", 1);
        } catch (Exception e) {

        }
        String nextMessageId = null;
        if (vector == null) {
            vector = new TypedVector();
            long now = System.currentTimeMillis();
            nextMessageId = String.valueOf(now);
            vector.addElement(new Long(now));
            RecordStoreManager.insertRecord("user_msg_id", 1,
                    vector);
        } else {
            long messageId = ((Long) vector.elementAt(0)).longValue() + 1L;
            nextMessageId = String.valueOf(messageId);
            vector.setElementAt(new Long(Long.parseLong(nextMessageId)), 0);
            RecordStoreManager.saveRecord("user_msg_id", 1,
                    vector);
        }
        return nextMessageId;
    }

    /**
     * Clears the session state, so the next encrypted request sends a fresh key message and the
     * MAC falls back to the built-in secret key.
     */
    public final void onBegin() {
        actionSuffix = null;
        hasMacToken = false;
        sessionKey = null;
    }

    /**
     * Reports true only once a MAC token is held.
     */
    public final boolean isRetryable() {
        return hasMacToken;
    }

    /**
     * Reads in chunks of up to 1024 bytes. A negative len, such as the -1 getLength gives for an
     * unknown length, reads to end of stream; otherwise reading stops at len, shrinking the last
     * read, so len 2500 reads 1024, 1024 and 452. A stream that ends early throws EOFException,
     * which postBytes reports as 254.
     */
    private byte[] readBody(long len) throws IOException {
        DataInputStream dis = connection.openDataInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            int n;
            while (len < 0 || bos.size() < len) {
                int want = chunk.length;
                if (len >= 0 && len - bos.size() < want) {
                    want = (int) (len - bos.size());
                }
                if ((n = dis.read(chunk, 0, want)) == -1) {
                    break;
                }
                bos.write(chunk, 0, n);
            }
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        byte[] data = bos.toByteArray();
        if (len >= 0 && data.length < len) {
            throw new EOFException();
        }
        if (len >= 0 && len != data.length) {
            throw new ServiceException(273,
                    "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.",
                    3);
        }
        return data;
    }

    /**
     * Maps HTTP, HTTPS and HTTPS_MAC to 10, 20 and 30, and any other name to 0, plus 1 when
     * encrypted, so HTTPS_MAC with encryption gives 31.
     */
    private long schemeToCode(String scheme) {
        long ret = 0;
        if (scheme.equals("HTTP")) {
            ret = 10;
        } else if (scheme.equals("HTTPS")) {
            ret = 20;
        } else if (scheme.equals("HTTPS_MAC")) {
            ret = 30;
        }

        if (encrypted) {
            ret++;
        }
        return ret;
    }

    /**
     * Closes and clears the shared static connection; reset does the same but swallows any
     * exception, such as when no connection is open.
     */
    public final void close() throws IOException {
        connection.close();
        connection = null;
    }

    public final int getErrorCode() {
        return 1;
    }

    public final void reset() {
        try {
            close();
        } catch (Exception e) {
        }
    }
}
