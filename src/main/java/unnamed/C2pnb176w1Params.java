package unnamed;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * Domain parameters of a 176-bit elliptic curve.
 */
final class C2pnb176w1Params extends X9ECParametersHolder
{
   /**
    * Creates the domain parameters.
    *
    * @return parameters object
    */
   @Override
   protected final X9ECParameters createParameters()
   {
      // order
      BigInteger n = new BigInteger(
            "010092537397ECA4F6145799D62B0A19CE06FE26AD", 0x10);

      // cofactor
      BigInteger h = BigInteger.valueOf(65390L);

      // curve 176 bits long
      ECCurve c = new ECCurve.F2m(
            0xB0, 1, 2, 43,
            new BigInteger("00E4E6DB2995065C407D9D39B8D0967B96704BA8E9C90B", 0x10),  // a
            new BigInteger("005DDA470ABE6414DE8EC133AE28E9BBD7FCEC0AE0FFF2", 0x10),  // b
            n, h);

      // base point from its compressed encoding
      ECPoint g = c.decodePoint(Hex.decode(
            "038D16C2866798B600F9F08BB4A8E860F3298CE04A5798"));

      // The curve is built from hex strings in base 16; the base point is decoded from its
      // compressed encoding on that curve.
      return new X9ECParameters(c, new X9ECPoint(g, false), n, h, null);
   }
}
