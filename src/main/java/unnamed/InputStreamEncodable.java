package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Octet string read from a stream parser, which can provide an InputStream
 * or convert the content into a {@link ChunkedOctetString}.
 */
public final class InputStreamEncodable implements OctetStringSource {

    private final BerStreamParser source;

    @Override
    public final InputStream getOctetStream() {
        // Each call wraps the same parser in a new stream.
        return new ParserInputStream(this.source);
    }

    @Override
    public final ResultValue getLoadedValue() throws IOException {
        return new ChunkedOctetString(StreamUtil.readAll(this.getOctetStream()));
    }

    @Override
    public final ResultValue toResultValue() {
        try {
            return this.getLoadedValue();
        } catch (final IOException e) {
            // The IOException becomes the unchecked ParsingException because this method declares
            // no checked exception.
            throw new ParsingException("IOException converting stream to byte array: " + e.getMessage(), (byte) 0);
        }
    }

    InputStreamEncodable(BerStreamParser source) {
        super();
        this.source = source;
    }
}
