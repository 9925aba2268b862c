package unnamed;

/**
 * Supplies the 163-bit curve domain parameters with cofactor 2. The order is passed both to the
 * curve and to the domain.
 */
final class Sect163ParamsProvider extends CurveParamsBase
{
	@Override
	protected final DomainParameters createParameters()
	{
		BigNumber order = new BigNumber("03FFFFFFFFFFFFFFFFFFFE1AEE140F110AFF961309", 16);
		BigNumber cofactor = BigNumber.valueOf(2L);
		CurveBase curve = new PrimeCurve(163, 1, 2, 8,
				new BigNumber("07A526C63D3E25A256A007699F5447E32AE456B50E", 16),
				new BigNumber("03F7061798EB99E238FD6F1BF95B48FEEB4854252B", 16), order, cofactor);
		return new DomainParameters(curve,
				curve.decodePoint(HexCodec.decode("0202F9F87B7C574D0BDECF8A22E6524775F98CDEBDCB")), order,
				cofactor, null);
	}
}
