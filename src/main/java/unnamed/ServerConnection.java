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

public class ServerConnection extends NetworkRequester{

	private String sessionToken;
	private static HttpConnection connection = null;
	private byte[] sessionKey;
	private byte[] requestKey;
	private boolean pkiEnabled;
	
		
	public final TypedVector fetch(Hashtable action, TypedVector serviceData)
	{
		try
		{
			pkiEnabled = AppConfig.usePkiForScheme(action);

			byte[] responseBytes = null;
			String server = (String) action.get("Host");
			if (server == null)
				server = AppConfig.serverUrl;

			String commsScheme = (String) action.get("Comms Scheme");
			if (commsScheme == null)
				commsScheme = AppConfig.defaultCommsScheme;

			String requestUrl;
			boolean useMac = false;

			if (commsScheme.indexOf("HTTPS") >= 0 && !AppConfig.gprsEnabled)
				requestUrl = "https://" + server;
			else
				requestUrl = "http://" + server;
			
			if (commsScheme.indexOf("MAC") >= 0)
				useMac = true;
			
			requestUrl = requestUrl + action.get("Server Action Name");
			String sno = (String) action.get("SequenceNo");
			if (sno != null && !sno.equals(""))
				requestUrl = requestUrl + "." + sno;
			
			requestUrl = requestUrl + ".action";
			
			if(sessionToken != null)
				requestUrl = requestUrl + sessionToken;

			byte[] requestBytes = buildRequest(useMac, serviceData, commsScheme);

			if (AppConfig.gprsProxy == null)
				responseBytes = postHttp(requestUrl, requestBytes);
			else
			{
				String[] urlParts = splitUrl(requestUrl);
				responseBytes = postSocket(urlParts[0], urlParts[1], requestBytes);
			}


			return parseResponse(useMac, responseBytes);
		}
		catch (AppException e)
		{
			if (e.code == 1000L)
				throw e;

			BlockingActionRunner.signalDone();
			if (e.code == 99L)
			{
				reset();
				return fetchWithRetry(action, serviceData, e);
			}

			if (e.severity == 3)
				return fetchWithRetry(action, serviceData, e);
			
			throw e;
		}
	}
	

	/**
	 * Builds a request ready to be sent to the server.
	 * @param useMac If true a MAC is added.
	 * @param serviceData TypedVector to send.
	 * @param commsScheme Scheme whose code is written into the header.
	 * @return The encoded request data together with its MAC, which is null when no MAC was required.
	 */
	public final byte[] buildRequest(boolean useMac, TypedVector serviceData, String commsScheme) 
	{
		TypedVector requestHeader = new TypedVector();
		fillHeader(requestHeader, commsScheme);
		TypedVector requestData = new TypedVector();
		requestData.addElement(requestHeader);

		// Encode the service data.
		byte[] requestBuffer = TylvCodec.encode(serviceData);
		if (pkiEnabled)
		{
			// If the session key has been negotiated then use it.
			// Otherwise we must use the default key.
			if (sessionKey == null)
			{
				requestBuffer = CryptoUtil.encryptWithDefaultKey(requestBuffer);
				requestHeader.setElementAt(buildKeyHeader(), 11);
			}
			else
			{
				requestBuffer = CryptoUtil.encrypt(requestBuffer, sessionKey);
			}
		}
		requestData.addElement(requestBuffer);

		// Include any piggy back info.
		requestData.addElement(PiggybackSync.instance.buildRequest());

		// Wrap the request as this is the data that needs to be protected.
		TypedVector protectedData = new TypedVector();
		protectedData.addElement(requestData);

		byte[] mac = null;
		if (useMac)
		{
			// Encode the protected data so that we can calculate the MAC.
			byte[] protectedBytes = TylvCodec.encode(requestData);
			// Use the service session key while available.
			if (hasMacToken)
			{
				mac = CryptoUtil.computeHmac(macToken, protectedBytes);
			}
			else
			{
				mac = CryptoUtil.computeHmac(CryptoUtil.macKey, protectedBytes);
			}
		}
		protectedData.addElement(mac);

		return TylvCodec.encode(protectedData);
	}


	/**
	 * Builds the TypedVector holding the request encryption key data.
	 * @return The header element stored at index 11.
	 */
	private TypedVector buildKeyHeader()
	{
		// Generate a session request encryption key.
		requestKey = CryptoUtil.randomBytes(16);
		TypedVector keyEntry = new TypedVector();
		// Encrypt it using the default key.
		keyEntry.addElement(CryptoUtil.encryptWithDefaultKey(requestKey));
		TypedVector keyInfo = new TypedVector();
		keyInfo.addElement(AppConfig.keyId);
		keyInfo.addElement(null);
		keyEntry.addElement(keyInfo);
		return keyEntry;
	}


	/**
	 * Fills the header for the request to be sent to the server.
	 * @param header TypedVector to contain the results.
	 * @param commsScheme Scheme to use for encoding the request.
	 */
	private void fillHeader(TypedVector header, String commsScheme)
	{
		header.addLong(AppConfig.userId);
		header.addShort((short)1);
		header.addElement(AppConfig.deviceSoftwareClass);
		header.addElement(AppConfig.clientVersion);
		header.addLong(getSchemeCode(commsScheme));
		header.addElement(nextMessageId());
		header.addElement(null);
		header.addLong(0);
		header.addElement(null);
		header.addElement(sessionToken); // 'Session Token'
		header.addElement(null);
		header.addElement(null);
	}


	/**
	 * Decodes the server response, checks its MAC and updates the session keys.
	 */
	public final TypedVector parseResponse(boolean useMac, byte[] responseBytes)
	{
		TypedVector response = null;
		TypedVector header = null;
		byte[] mac = null;
		long statusCode = 0;
		String errorMessage = null;
		int errorSeverity = 0;
		boolean server_error = false;
		boolean isUpdateKey = false;

		// Validate against format.
		try
		{
			TypedVector protectedData = TylvCodec.decode(responseBytes);

			response = protectedData.getVector(0);
			mac = (byte[]) protectedData.getObject(1);
			header = response.getVector(0);
		} catch (Exception e) {
			throw new AppException(283L, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.", 1);
		}

		// Validate response.
		statusCode = header.getLong(7);
		if (statusCode != 0)
		{

			errorMessage = header.getString(8);
			errorSeverity = severityOf(statusCode);
			server_error = true;

		}

		
		// Only an error reply may come without a MAC (the server could not authenticate the
		// request), and then nothing but its error is taken from it.
		if (useMac && (mac != null || !server_error))
		{
			boolean matchMac = false;
			// Match the MAC, this is the important security check.
			if (hasMacToken)
			{
				matchMac = mac != null && CryptoUtil.verifyMac(TylvCodec.encode(response), mac, macToken);
			}
			else
			{
				matchMac = mac != null && CryptoUtil.verifyMac(TylvCodec.encode(response), mac, CryptoUtil.macKey);
			}
			
			if (!matchMac)
			{
				throw new AppException(257L, "Server's response could not be authenticated. Please try again.", 2);
			}
		}
		else if (useMac)
		{
			throw new AppException(statusCode, errorMessage, errorSeverity);
		}

		// Check for piggyback information.
		PiggybackSync.instance.handleResponse(response.getVector(2));

		
		sessionToken = header.getString(9);
		
		if (sessionToken != null)
		{
			if ((header.elementAt(10)) != null && !hasMacToken)
			{
				isUpdateKey = true;
				macToken = header.getBytes(10);
				hasMacToken = true;
			}
		}

		if (pkiEnabled)
		{
			byte[] responseBody = response.getBytes(1);
			if (sessionKey != null && !server_error)
			{
				response.setElementAt(CryptoUtil.decrypt(responseBody, sessionKey), 1);
			}
			else
			{
				if (!server_error)
					response.setElementAt(CryptoUtil.decrypt(responseBody, requestKey), 1);
				TypedVector keyEntry = header.getVector(11);
				if (keyEntry != null)
				{
					sessionKey = CryptoUtil.decrypt(keyEntry.getBytes(0), requestKey);
					TypedVector publicKey = keyEntry.getVector(1);
					AppConfig.updatePublicKey(publicKey, requestKey);
					requestKey = null;
				}
			}
		}
		if (isUpdateKey && sessionKey != null)
			macToken = CryptoUtil.decrypt(macToken, sessionKey);

		if (server_error)
			throw new AppException(statusCode, errorMessage, errorSeverity);

		return TylvCodec.decode(response.getBytes(1));
	}


	

	public byte[] postHttp(String requestServer, byte[] requestBytes)
	{
		DataOutputStream outputStream = null;
		connection = null;
		try
		{
			AppConfig.checkAbort();
			
			connection = (HttpConnection) Connector.open(requestServer, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/binary");
			connection.setRequestProperty("Content-Length", new Integer(requestBytes.length).toString());

			AppConfig.checkAbort();
			outputStream = connection.openDataOutputStream();
			outputStream.write(requestBytes);
			int responseCode = connection.getResponseCode();
			AppConfig.checkAbort();

			checkHttpStatus(responseCode);

			return readBody(connection.getLength());
		} 
		catch (SecurityException e)
		{
			throw new AppException(262L, "Please allow the application to make connection. Note: You will have to restart the application to try again.", 1);
		}
		catch (ConnectionNotFoundException notFound)
		{
			throw new AppException(256L, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity. If the problem still persists, contact Acme Mobile customer support at care@acme.example.",
					2);
		}
		catch (IOException io)
		{
			if (io instanceof CertificateException)
			{
				String errorMessage = "Untrusted Server: " + io.getMessage();
				throw new AppException(253L, errorMessage, 1);
			}
			else
				throw new AppException(254L, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.",
					2);
		}
		finally
		{
			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				if (outputStream != null)
					outputStream.close();
			} catch (Exception ignore)
			{
			}
		}
	}
	

	
	private byte[] readBody(long length) throws IOException
	{
		byte[] buffer;
		DataInputStream inputStream = connection.openDataInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		long total = 0;
		while (length < 0 || total < length)
		{
			int toRead = chunk.length;
			if (length >= 0 && length - total < toRead)
				toRead = (int) (length - total);
			int n = inputStream.read(chunk, 0, toRead);
			if (n == -1)
				break;
			body.write(chunk, 0, n);
			total += n;
		}
		try
		{
			inputStream.close();
		} catch (Exception ignore)
		{
		}

		if (length >= 0 && total < length)
			throw new EOFException();
		buffer = body.toByteArray();

		if (length >= 0 && length != buffer.length)
			throw new AppException(273L, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.", 3);
		return buffer;
	}
	
	public final static void checkHttpStatus(int status)
	{
		if (status != HttpConnection.HTTP_OK)
		{
			if (status == HttpConnection.HTTP_BAD_REQUEST)
				throw new AppException(status, "Request could not be understood. Please try again.", 3);
			
			if (status == HttpConnection.HTTP_NOT_FOUND)
				throw new AppException(status, "System is unable to process your request. Please try again later.", 2);
			
			if (status == HttpConnection.HTTP_INTERNAL_ERROR)
				throw new AppException(status, "The server is unable to process your request at this time. Please try again later.", 2);

			if (status == HttpConnection.HTTP_BAD_GATEWAY)
				throw new AppException(status, "The server is unable to process your request at this time. Please try again later.", 3);
			
			if (status == HttpConnection.HTTP_UNAVAILABLE)
				throw new AppException(status, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity. If the problem still persists, contact Acme Mobile customer support at care@acme.example.", 2);
			
			if (status == HttpConnection.HTTP_GATEWAY_TIMEOUT)
				throw new AppException(status, "The server is unable to process your request at this time. Please try again later.", 3);
			
			throw new AppException(status, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.", 2);
		}
	}
	
	
	private String nextMessageId()
	{
		String ID = null;
		TypedVector r = null;

		try
		{
			r = RecordStoreManager.getRecord("user_msg_id", 1);
		} catch (Exception ignore)
		{
		}

		if (r == null)
		{
			r = new TypedVector();
			long firstId = System.currentTimeMillis();
			ID = String.valueOf(firstId);
			r.addElement(new Long(firstId));
			RecordStoreManager.insertRecord("user_msg_id", 1, r);
		} else
		{
			long theID = ((Long) r.elementAt(0)).longValue();
			theID++;
			ID = String.valueOf(theID);
			r.setElementAt(new Long(Long.parseLong(ID)), 0);
			RecordStoreManager.saveRecord("user_msg_id", 1, r);
		}
		return ID;
	}
	
	
	/**
	 * Discards any session information.
	 */
	public final void reset()
	{
		sessionToken = null;
		hasMacToken = false;
		sessionKey = null;
	}

	
	/**
	 * @return True while a service session key is held.
	 */
	public final boolean needsRetry()
	{
		return hasMacToken;
	}
	
	
	private long getSchemeCode(String scheme)
	{
		long schemaCode = 0;

		if (scheme.equals("HTTP"))
			schemaCode = 10;
		else if (scheme.equals("HTTPS"))
			schemaCode = 20;
		else if (scheme.equals("HTTPS_MAC"))
			schemaCode = 30;
		if (pkiEnabled)
			schemaCode++;
		return schemaCode;
	}
	
	
	
	private byte[] extractBody(byte[] bytes){
		
		byte[] eof = {13, 10, 13, 10 }; //CR, LF, CR, LF
	
		int bodyStartIndex = 0;
		byte[] body;
		
		for(int i=0; i<bytes.length; i++){
			
			byte b1 = bytes[i];
			byte b2 = bytes[i+1];
			byte b3 = bytes[i+2];
			byte b4 = bytes[i+3];
						
			if (b1 == eof[0] && b2 == eof[1] && b3 == eof[2] && b4 == eof[3]){
				
				bodyStartIndex = i+4;//incremented by 4 to get to next byte after end-of-header bytes.
				
				break;
			}
				
		}
		//now we know where the body starts. so we can strip this out into a seaparte array.
		
		body = new byte[bytes.length-bodyStartIndex];
		System.arraycopy(bytes, bodyStartIndex, body, 0, body.length);
		
		return body;
		
		
	}
	
	private int parseStatusCode(byte[] bytes)
	{
		String code = "";
		int statusCode = 0;
		
		for(int i=9; i<=11; i++)
		{
			char c = (char) bytes[i];
			code = code + c;
		}
		
		statusCode = Integer.parseInt(code);
		
		return statusCode;
	}
	
	
	private String[] splitUrl(String url)
	{
		String urlHead;
		String urlTail;
		String[] urlParts = new String[2];
		int partition = 0;
		// extract the url head
		int head = 0;
		if (url.indexOf("https") != -1) 
			head = 8;
		else head = 7;
		partition = url.indexOf("/", head);
		urlHead = url.substring(head, partition);
		// extract the tail.
		url = url + "/";
		urlTail = url.substring(partition, url.length());
		partition = urlTail.lastIndexOf('/');
		urlTail = urlTail.substring(0, partition);
		urlParts[0] = urlHead;
		urlParts[1] = urlTail;

		return urlParts;
	}
	
	
	/**
	 * Posts the given content to the server through the configured proxy.
	 * @param headName host part of the request URL, without the scheme.
	 * @param tailName path part of the request URL after the host.
	 * @param bytes
	 * @return The response returned from the server.
	 */
	public final byte[] postSocket(String headName, String tailName, byte[] bytes)
	{

		byte[] body;
		int statusCode;

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		StreamConnection tempConnection = null;
		DataOutputStream dataOutput = null;
		DataInputStream dataInput = null;

		String profile = AppConfig.profileName;
		String agent = AppConfig.userAgent;
		String header = "POST " + tailName + " HTTP/1.1" + "\r\nContent-Type: application/binary" + "\r\nContent-Length: "
				+ bytes.length + "\r\nHost: " + headName + "\r\nuser-agent: " + agent + "\r\nprofile: " + profile
				+ "\r\nConnection: close" + "\r\n\r\n";

		try
		{
			tempConnection = (StreamConnection) Connector.open(AppConfig.gprsProxy);
			dataOutput = tempConnection.openDataOutputStream();

			dataOutput.write(header.getBytes());
			dataOutput.write(bytes);
			dataOutput.flush();
			dataInput = tempConnection.openDataInputStream();
			
			int ch;
			while ((ch = dataInput.read()) != -1)
			{
				out.write(ch);
			}
			
			byte[] message = out.toByteArray();
			
			statusCode = parseStatusCode(message);
			
			// Chunk encoded messages are not decoded.
			body = extractBody(message);
			
			checkHttpStatus(statusCode);
			AppConfig.checkAbort();
			
		} 
		catch (SecurityException se)
		{
			throw new AppException(262L, "Please allow the application to make connection. Note: You will have to restart the application to try again.", 1);
		} catch (IOException io)
		{
			throw new AppException(254L, "Communication Error. Please use 'GPRS Check' to verify the GPRS connectivity or contact your mobile operator.", 2);
		} 
		finally
		{
			try
			{
				tempConnection.close();
			} catch (Exception ignore)
			{
			}
			try
			{
				dataOutput.close();
			} catch (Exception ignore)
			{
			}
			try
			{
				dataInput.close();
			} catch (Exception ignore)
			{
			}
		}
		return body;
	}

	
	public final void closeConnection() throws IOException{
		connection.close();
		connection = null;
	}


	@Override
	public final int getVersion() {
		return 1;
	}


	@Override
	public final void process() {
		try {
			closeConnection();
		} catch (Exception e) {
		}
		
	}
	

}
