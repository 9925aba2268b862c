package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * Domain for a 191-bit binary-field curve with cofactor 4; the order is passed to both the curve
 * and the domain, so keep the two in step.
 */
final class C2tnb191v2Params
extends X9ECParametersHolder
{
    @Override
    protected final X9ECParameters createParameters()
    {
        // With cofactor 4, the curve has four times this many points.
        BigInteger order = new BigInteger("20000000000000000000000050508CB89F652824E06B8173", 16);
        BigInteger cofactor = BigInteger.valueOf(4L);
        // Same 191-bit field with exponent 9 as the other 191-bit holders; only a, b, order,
        // cofactor and generator differ.
        ECCurve curve = new ECCurve.F2m
        ( 191, 9,
          new BigInteger("401028774D7777C7B7666D1366EA432071274F89FF01E718", 16),
          new BigInteger("0620048D28BCBD03B6249C99182B7C8CD19700C362C46A01", 16),
          order,
          cofactor
        );
        // The generator is given in compressed form (one prefix byte plus x), so decoding recovers
        // y from the curve equation.
        final ECPoint g = curve
          .decodePoint(Hex.decode("023809B2B7CC1B28CC5A87926AAD83FD28789E81E2C9E3BF10"));
        // The seed is null, and false keeps the generator uncompressed when it is encoded.
        return new X9ECParameters(curve, new X9ECPoint(g, false), order, cofactor, null);
    }
}
