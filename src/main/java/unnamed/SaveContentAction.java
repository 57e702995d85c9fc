/*
 * prepare builds one pending request, and onSent adds it to the next outgoing batch, then clears
 * it so it is sent only once. onReceived handles replies with command 1200 by decoding their
 * payload and clearing ScreenRouter2.loginParams.
 */
package unnamed;

public final class SaveContentAction extends PiggybackSync {
	/**
	 * Because this is static, a second prepare before onSent replaces the pending request.
	 */
	private static TypedVector pendingContent = null;

	public final void onSent(final TypedVector builder) {
		if (SaveContentAction.pendingContent != null) {
			builder.addElement(SaveContentAction.pendingContent);
			SaveContentAction.pendingContent = null;
		}
	}

	public static final void prepare(final String originalUid) {
		// Nothing is queued while the current request needs a retry. The MAC key is the SHA-1 of the
		// salt and the uid bytes in the default charset.
		if (!NetworkRequester.getCurrent().needsRetry()) {
			final byte[] originalUidBytes = originalUid.getBytes();
			final byte[] uidHash = CryptoUtil.saltedSha1(originalUidBytes, false);
			CryptoUtil.macKey = uidHash;
			SaveContentAction.pendingContent = new TypedVector();
			// Field order is 0, the user id, command 1200, an empty string, an encoded vector
			// holding one empty byte array, and 1. onReceived matches replies by the same 1200.
			SaveContentAction.pendingContent.addLong(0L);
			SaveContentAction.pendingContent.addLong(AppConfig.userId);
			SaveContentAction.pendingContent.addInt(1200);
			SaveContentAction.pendingContent.addElement("");
			final TypedVector vector;
			(vector = new TypedVector()).addElement(new byte[0]);
			SaveContentAction.pendingContent.addElement(TylvCodec.encode(vector));
			SaveContentAction.pendingContent.addInt(1);
		}
	}

	public final void onReceived(final TypedVector response) {
		final int commandId = response.getInt(3);
		if (commandId == 1200) {
			final byte[] payload = response.getBytes(5);
			final TypedVector vector = TylvCodec.decode(payload);
			vector.getBytes(0);
			ScreenRouter2.loginParams = null;
		}
	}
}
