// Stands for the server's private RSA key: the private half (PKCS#8, 1024-bit) of the key whose
// public half the program bundles as /rsapublickey.mod, /rsapublickey.exp and /keyid.dat
// ("key-1"). It lives only here, in the stand-in.
package server;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

final class ServerKey {
    static final String KEY_ID = "key-1";

    private static final String PKCS8 =
            "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBANTOpwdv6eSnkxbSaApyerGxGPcMISAvRBAuap8wfYaCrPAIe1nuJPb4xcDBWaAxNarVBigG0FLFU5Y7KZYr0ffXyvBvTH436kxxq2Xrrvw7a7S111H6tueW6rEM1TpIINpIWN16X4uyQyeYSUa5GTEo3ef9JZy/uGw+MWPM7mnVAgMBAAECgYA2iEYxF7KeD3sXzA8xLijWxAUbuZX7g2EzrFFSPcDM6UubrvC9GNOMHi++t01aSYHxJumO9EAKFdrXko2Tl+MT4g8Uj66H7LGLCMfmWYiZ4FJGvlC0UeiQj82C4cNhA6SM1W12g4NAYWe3q1be3b8D2nZf4/36a4yFaC8RXM+LuQJBAPRFVHeycB698iquytY+3nyOtI173H7/FkPNlUXgx3ZN4Vo1ZwQ8mFPxArpP7cjIqHTSEYmkDpmY9zgJBscq4VMCQQDfBo9lGD9BXQOgyZVr+e1BzY7UAgfXp1EmwP8hYCXDYT+RsnqAWnBTMQyVUKjGZYuy8fqx2qmnzPHMAvZvcts3AkEA3BTHCN1dRWVwFeLMYAHe5SySIlNxk35y6f4FOyNNsxpyKpuoyFlsCV1BTuoK3Hdlx3MpV/DXMq5uNy9yyumofwJBAMERjsU3jlrpSKDCoaXNwER8zK5f66YW5DumS7b64vYWk89vMHk40ZBTH8+K+fB2K8+Hhzy8TK5EzvWLgwbL6VUCQQCv0LRoT0EpKkzHvWhBcWs/nH+vKXi1Q+pcGMMiNo05Vsr17ybgoCr/YLp0lj69Bbb+AyrOz1yu5AwmV+2RLcMZ";

    static RSAPrivateCrtKey load() {
        try {
            return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PKCS8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ServerKey() {
    }
}
