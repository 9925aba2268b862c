package unnamed;

/**
 * Builds fixed domain parameters: a 191-bit prime curve, cofactor 2, and a generator decoded from
 * a compressed point.
 */
final class CurveParams extends CurveParamsBase {

    @Override
    protected final DomainParameters createDomain() {
        BigNumber n = new BigNumber("40000000000000000000000004A20E90C39067C893BBB9A5", 16);
        BigNumber h = BigNumber.valueOf(2L);

        CurveBase p = new PrimeCurve(
                191,
                9,
                new BigNumber("2866537B676752636A68F56554E12640276B649EF7526267", 16),
                new BigNumber("2E45EF571F00786F67B0081B9495A3D95462F5DE0AA185EC", 16),
                n, h);

        // The leading 02 marks a compressed point encoding.
        byte[] w = HexCodec.decode("0236B3DAF8A23206F9C4F299D7B21A9C369137F2C84AE1AA0D");
        byte[] s = HexCodec.decode("4E13CA542744D696E67687561517552F279A8C84");

        Point g = p.decodePoint(w);

        // The same n and h are passed both to the curve and to the parameters.
        return new DomainParameters(p, g, n, h, s);
    }
}
