/*
 * Builds fixed elliptic-curve domain parameters for BouncyCastle over a binary field of degree
 * 163, reduced by a pentanomial with middle exponents 1, 2 and 8, with cofactor 2.
 * X9ECParametersHolder calls createParameters when the parameters are first requested.
 */
package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.encoders.Hex;

final class C2pnb163v3Params extends X9ECParametersHolder
{
	@Override
	protected final X9ECParameters createParameters()
	{
		BigInteger order = new BigInteger("03FFFFFFFFFFFFFFFFFFFE1AEE140F110AFF961309", 16);
		BigInteger cofactor = BigInteger.valueOf(2L);
		// ECCurve.F2m takes the field degree, three reduction exponents, coefficients a and b,
		// then order and cofactor.
		ECCurve curve = new ECCurve.F2m(163, 1, 2, 8,
				new BigInteger("07A526C63D3E25A256A007699F5447E32AE456B50E", 16),
				new BigInteger("03F7061798EB99E238FD6F1BF95B48FEEB4854252B", 16), order, cofactor);
		return new X9ECParameters(curve,
				new X9ECPoint(curve, Hex.decode("0202F9F87B7C574D0BDECF8A22E6524775F98CDEBDCB")), order,
				cofactor, null);
	}
}
