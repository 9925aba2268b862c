package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1StreamParser;

/**
 * Reads the content of the octet strings that a parser yields, one after another, as one stream.
 */
final class ConstructedOctetStream extends InputStream {

    private final ASN1StreamParser parser;

    private InputStream current;

    ConstructedOctetStream(final ASN1StreamParser parser) {
        this.parser = parser;
    }

    @Override
    public int read() throws IOException {
        while (true) {
            if (this.current == null) {
                // Assumes the parser yields only octet strings; any other object throws
                // ClassCastException here.
                final ASN1OctetStringParser next = (ASN1OctetStringParser) this.parser.readObject();
                if (next == null) {
                    return -1;
                }
                this.current = next.getOctetStream();
            }
            final int b = this.current.read();
            if (b >= 0) {
                return b;
            }
            // A finished chunk is dropped and the loop fetches the next one, so empty chunks are
            // skipped instead of ending the stream.
            this.current = null;
        }
    }
}
