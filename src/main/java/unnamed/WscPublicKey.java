/*
 * Holds a public key's modulus and exponent as BigIntegers built from byte arrays; a missing
 * component raises ServiceException. BigInteger(byte[]) reads big-endian two's complement, so a
 * leading byte of 0x80 or more gives a negative value.
 */
package unnamed;

import java.math.BigInteger;

public final class WscPublicKey
{
    public BigInteger modulus;
    public BigInteger exponent;

    public WscPublicKey( byte[] modulus, byte[] exponent )
    {
        if ( modulus == null || exponent == null )
        {
            throw new ServiceException( "Cannot Recreate WSC public key due to missing key components." );
        }

        this.modulus = new BigInteger( modulus );
        this.exponent = new BigInteger( exponent );
    }
}
