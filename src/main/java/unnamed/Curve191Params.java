package unnamed;

/**
 * Domain for a 191-bit prime-field curve with cofactor 4; the order is passed to both the curve
 * and the domain, so keep the two in step.
 */
final class Curve191Params
extends CurveParamsBase
{
    @Override
    protected final DomainParameters createDomain()
    {
        BigNumber order = new BigNumber("20000000000000000000000050508CB89F652824E06B8173", 16);
        BigNumber cofactor = BigNumber.fromLong(4L);
        Curve curve = new PrimeCurve
        ( 191, 9,
          new BigNumber("401028774D7777C7B7666D1366EA432071274F89FF01E718", 16),
          new BigNumber("0620048D28BCBD03B6249C99182B7C8CD19700C362C46A01", 16),
          order,
          cofactor
        );
        // The generator is given in compressed form (one prefix byte plus x), so decoding recovers
        // y from the curve equation.
        final Point g = curve
          .decodePoint(HexCodec.decode("023809B2B7CC1B28CC5A87926AAD83FD28789E81E2C9E3BF10"));
        return new DomainParameters(curve, g, order, cofactor, null);
    }
}
