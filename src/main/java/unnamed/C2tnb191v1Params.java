/*
 * Supplies one fixed set of elliptic-curve domain parameters through the holder's createParameters
 * hook. It builds the curve, decodes its base point from that curve and packages both with the
 * order, cofactor and seed.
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
 * Builds fixed domain parameters: a 191-bit binary-field curve, cofactor 2, and a generator decoded from
 * a compressed point.
 */
final class C2tnb191v1Params extends X9ECParametersHolder {

    @Override
    protected final X9ECParameters createParameters() {
        // n is passed both to the curve and to X9ECParameters, so the two agree on the group
        // order.
        BigInteger n = new BigInteger("40000000000000000000000004A20E90C39067C893BBB9A5", 16);
        BigInteger h = BigInteger.valueOf(2L);

        // The arguments follow F2m(m, k, a, b, order, cofactor): field degree 191, trinomial term
        // k = 9, then the coefficients a and b.
        ECCurve p = new ECCurve.F2m(
                191,
                9,
                new BigInteger("2866537B676752636A68F56554E12640276B649EF7526267", 16),
                new BigInteger("2E45EF571F00786F67B0081B9495A3D95462F5DE0AA185EC", 16),
                n, h);

        byte[] w = Hex.decode("0236B3DAF8A23206F9C4F299D7B21A9C369137F2C84AE1AA0D");
        byte[] s = Hex.decode("4E13CA542744D696E67687561517552F279A8C84");

        // The curve must exist before this call, because the point encoding is read against this
        // curve's field.
        ECPoint g = p.decodePoint(w);

        // false tells X9ECPoint to encode the generator uncompressed, and s goes in last as the
        // seed.
        return new X9ECParameters(p, new X9ECPoint(g, false), n, h, s);
    }
}
