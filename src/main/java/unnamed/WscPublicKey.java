package unnamed;

/**
 * Holds two key components. Both are required; either one missing throws rather than building a
 * partial key.
 */
public final class WscPublicKey
{
    public BigNumber primaryKey;
    public BigNumber secondaryKey;

    public WscPublicKey( byte[] firstKey, byte[] secondKey )
    {
        if ( firstKey == null || secondKey == null )
        {
            throw new ServiceException( "Cannot Recreate WSC public key due to missing key components." );
        }

        this.primaryKey = new BigNumber( firstKey );
        this.secondaryKey = new BigNumber( secondKey );
    }
}
