package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1ParsingException;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.util.io.Streams;

/**
 * Octet string read from a stream parser, which can provide an InputStream
 * or convert the content into a {@link ChunkedOctetString}.
 */
public final class BEROctetStringParser implements OctetStringSource {

    /**
     * Both getOctetStream and getLoadedValue read from this one parser, so content read through
     * one is no longer there for the other.
     */
    private final ASN1StreamParser source;

    @Override
    public final InputStream getOctetStream() {
        // Each call wraps the same parser in a new stream.
        return new ConstructedOctetStream(this.source);
    }

    @Override
    public final ResultValue getLoadedValue() throws IOException {
        // Reads every remaining chunk into memory before wrapping it, so a long string is held in
        // full.
        return new ChunkedOctetString(Streams.readAll(this.getOctetStream()));
    }

    @Override
    public final ResultValue toResultValue() {
        try {
            // Gives the same value as getLoadedValue, for callers that cannot handle IOException.
            return this.getLoadedValue();
        } catch (final IOException e) {
            // The IOException becomes the unchecked ASN1ParsingException because this method declares
            // no checked exception.
            throw new ASN1ParsingException("IOException converting stream to byte array: " + e.getMessage(), e);
        }
    }

    BEROctetStringParser(ASN1StreamParser source) {
        super();
        this.source = source;
    }
}
