/*
 * Posts through ServerConnection. When an HTTPS post fails with code 262 or 254 and no GPRS proxy
 * is set, it repeats the post over plain HTTP, marks GPRS enabled and saves that setting.
 */
package unnamed;

public final class SecureFallbackLoader extends ServerConnection
{
	public final byte[] postHttp(String url, byte[] data) throws AppException
	{
		try
		{
			return super.postHttp(url, data);
		}
		catch (AppException ae)
		{
			// Retry over plain HTTP when the secure connection fails and no proxy is set
			if ((ae.code == 262L || ae.code == 254L) &&
					url.indexOf("https://") != -1 &&
					AppConfig.gprsProxy == null)
			{
				byte[] response = super.postHttp("http://" + url.substring("https://".length()), data);

				AppConfig.gprsEnabled = true;
				saveGprsRecord();

				return response;
			}

			throw ae;
		}
	}

	private void saveGprsRecord()
	{
		TypedVector record = new TypedVector();
		record.addElement(AppConfig.gprsProxy);
		short gprsEnabledVal = (short)(AppConfig.gprsEnabled ? 1 : 0);
		// Stores the proxy alongside the flag as short 1 or 0.
		record.addShort(gprsEnabledVal);

		RecordStoreManager.saveRecord("gprs_rec_store", 1000L, record);
	}
}
