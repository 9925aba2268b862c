package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.DERNull;

/**
 * Output stream that ASN.1 values are written to.
 */
public abstract class EncodingOutputStream extends FilterOutputStream {

    protected EncodingOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Each subclass decides how an object becomes bytes.
     */
    public abstract void writeObject(Object obj) throws IOException;

    protected void writeNull() throws IOException {
        // Writes the DER encoding of ASN.1 NULL, the two bytes 05 00, through this stream.
        this.write(DERNull.INSTANCE.getEncoded());
    }
}
