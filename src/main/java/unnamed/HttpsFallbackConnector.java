/*
 * Posts bytes through HttpTransport and, when the first attempt fails with error code 262 or 254
 * on an https URL while no GPRS APN is set, retries once over plain http; a successful retry sets
 * AppSettings.gprsFlag and saves it with the APN.
 */
package unnamed;

public final class HttpsFallbackConnector extends HttpTransport {

    public final byte[] postBytes(String url, byte[] data) {
        try {
            // First attempt: use the URL as given
            return super.postBytes(url, data);
        } catch (ServiceException e) {
            ServiceException originalError = e;

            boolean shouldFallback =
                (e.code == 262L
                 || originalError.code == 254L)
                && url.indexOf("https://") != -1
                && AppSettings.gprsApn == null;

            if (shouldFallback) {
                // Downgrade scheme to HTTP and retry once
                String httpUrl = new StringBuffer()
                        .append("http://")
                        .append(url.substring("https://".length()))
                        .toString();

                byte[] result = super.postBytes(httpUrl, data);
                AppSettings.gprsFlag = true;
                saveGprsRecord();
                return result;
            }
            throw originalError;
        }
    }

    /**
     * Stores the APN at element 0 and the scheme flag as short 1 or 0 at element 1, under key 1000
     * of gprs_rec_store.
     */
    private void saveGprsRecord() {
        TypedVector record = new TypedVector();
        record.addElement(AppSettings.gprsApn);                          // index 0: APN string
        record.addShort((short) (AppSettings.gprsFlag ? 1 : 0));        // index 1: HTTP scheme active?
        RecordStoreManager.saveRecord("gprs_rec_store", 1000L, record);
    }
}
