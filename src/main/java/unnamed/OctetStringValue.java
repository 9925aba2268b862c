package unnamed;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;

/**
 * An OCTET STRING, written in its definite-length (DER) form.
 */
public class OctetStringValue extends ResultValue {

    protected byte[] octets;

    public OctetStringValue(final byte[] octets) {
        // The array is kept by reference, so later changes to it change what encode writes.
        this.octets = octets;
    }

    public byte[] getOctets() {
        return this.octets;
    }

    @Override
    void encode(final EncodingOutputStream out) throws IOException {
        // A new DER encoding with tag, definite length and bytes is built on each call.
        out.write(new DEROctetString(this.octets).getEncoded());
    }
}
