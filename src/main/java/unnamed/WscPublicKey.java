package unnamed;

import java.math.BigInteger;

/**
 * Holds two key components. Both are required; either one missing throws rather than building a
 * partial key.
 */
public final class WscPublicKey
{
    public BigInteger primaryKey;
    public BigInteger secondaryKey;

    public WscPublicKey( byte[] firstKey, byte[] secondKey )
    {
        if ( firstKey == null || secondKey == null )
        {
            throw new ServiceException( "Cannot Recreate WSC public key due to missing key components." );
        }

        this.primaryKey = new BigInteger( firstKey );
        this.secondaryKey = new BigInteger( secondKey );
    }
}
