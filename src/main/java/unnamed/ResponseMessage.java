package unnamed;

/**
 * Attaches a pending activation response to the next outgoing packet.
 */
public final class ResponseMessage extends PiggybackManager
{

    /**
     * Static, so at most one response is pending for all instances; a second prepareMessage before
     * sending replaces it.
     */
    private static TypedVector pendingRecord = null;

    public ResponseMessage()
    {
    }

    public final void onPacketSent(TypedVector packet)
    {
        // Attached to one packet only, then cleared.
        if(pendingRecord != null)
        {
            packet.addElement(pendingRecord);
            pendingRecord = null;
        }
    }

    public final static void prepareMessage(String activationCode)
    {
        // Nothing is queued while the network service reports it is retryable.
        if(!NetworkService.getInstance().isRetryable())
        {
            // hash activation code
            CryptoUtils.secretKey = CryptoUtils
                    .hashWithSalt(activationCode.getBytes(), false);
            pendingRecord = new TypedVector();
            pendingRecord.addLong(0L);
            pendingRecord.addLong(AppSettings.userId);
            // Type 1200 matches the case onPacketReceived handles.
            pendingRecord.addInt(1200);
            pendingRecord.addElement("");
            TypedVector body = new TypedVector();
            // empty message body
            byte[] data = new byte[0];
            body.addElement(data);
            pendingRecord.addElement(TylvCodec.encode(body));
            pendingRecord.addInt(1);

        }
    }

    public final void onPacketReceived(TypedVector packet)
    {
        // A type-1200 reply clears the saved login parameters.
        int messageType = packet.getInt(3);
        switch(messageType)
        {
            case 1200:
                byte[] data = packet
                        .getBytes(5);
                TypedVector logResult = TylvCodec.decode(data);
                logResult.getBytes(0);

                // clear the saved login parameters
                ActionRouter.savedLoginParams = null;
                break;
        }

    }

}
