package unnamed;

/**
 * Domain for a second 191-bit prime-field curve, with cofactor 6 and its own coefficients, order
 * and generator.
 */
final class Curve191AltParams
extends CurveParamsBase
{
    @Override
    protected final DomainParameters createDomain()
    {
        BigNumber order =
          new BigNumber("155555555555555555555555610C0B196812BFB6288A3EA3", 16);
        BigNumber cofactor = BigNumber.fromLong(6L);
        Curve curve = new PrimeCurve
        ( 191, 9,
          new BigNumber("6C01074756099122221056911C77D77E77A777E7E7E77FCB", 16),
          new BigNumber("71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8", 16),
          order,
          cofactor
        );
        // Compressed generator point; decodePoint needs the curve built above to recover y.
        final Point g = curve
          .decodePoint(HexCodec.decode("03375D4CE24FDE434489DE8746E71786015009E66E38A926DD"));
        return new DomainParameters(curve, g, order, cofactor, null);
    }
}
