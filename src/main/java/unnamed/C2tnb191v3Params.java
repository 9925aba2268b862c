/*
 * Builds the domain of a characteristic-two curve when the X9ECParametersHolder base first asks
 * for it. The domain has a trinomial-basis field of degree 191, two curve coefficients, an order,
 * cofactor 6 and a generator point decoded from its encoded form against the new curve.
 */
package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * Domain for another 191-bit binary-field curve, with cofactor 6 and its own coefficients, order
 * and generator.
 */
final class C2tnb191v3Params
extends X9ECParametersHolder
{
    @Override
    protected final X9ECParameters createParameters()
    {
        BigInteger order =
          new BigInteger("155555555555555555555555610C0B196812BFB6288A3EA3", 16);
        BigInteger cofactor = BigInteger.valueOf(6L);
        // ECCurve.F2m with the arguments 191 and 9 uses the reduction trinomial x^191 + x^9 + 1,
        // followed by the coefficients a and b.
        ECCurve curve = new ECCurve.F2m
        ( 191, 9,
          new BigInteger("6C01074756099122221056911C77D77E77A777E7E7E77FCB", 16),
          new BigInteger("71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8", 16),
          order,
          cofactor
        );
        final ECPoint g = curve
          .decodePoint(Hex.decode("03375D4CE24FDE434489DE8746E71786015009E66E38A926DD"));
        return new X9ECParameters(curve, new X9ECPoint(g, false), order, cofactor, null);
    }
}
