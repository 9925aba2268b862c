package unnamed;

/**
 * Domain parameters of a 176-bit elliptic curve.
 */
final class KeyParamsFactory extends CurveParamsBase
{
   /**
    * Creates the domain parameters.
    *
    * @return parameters object
    */
   @Override
   protected final DomainParameters create()
   {
      // order
      BigNumber n = new BigNumber(
            "010092537397ECA4F6145799D62B0A19CE06FE26AD", 0x10);

      // cofactor
      BigNumber h = BigNumber.valueOf(65390L);

      // curve 176 bits long
      CurveBase c = new PrimeCurve(
            0xB0, 1, 2, 43,
            new BigNumber("00E4E6DB2995065C407D9D39B8D0967B96704BA8E9C90B", 0x10),  // a
            new BigNumber("005DDA470ABE6414DE8EC133AE28E9BBD7FCEC0AE0FFF2", 0x10),  // b
            n, h);

      // base point from its compressed encoding
      GroupElement g = c.decodePoint(HexCodec.decode(
            "038D16C2866798B600F9F08BB4A8E860F3298CE04A5798"));

      // The curve is built from hex strings in base 16; the base point is decoded from its
      // compressed encoding on that curve.
      return new DomainParameters(c, g, n, h, null);
   }
}
