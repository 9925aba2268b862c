package unnamed;

import java.io.IOException;

/**
 * An ASN.1 value that writes its own encoding to an {@link EncodingOutputStream}.
 */
public abstract class ResultValue {

    /**
     * Package-private, so only classes in this package can implement or call it.
     */
    abstract void encode(EncodingOutputStream out) throws IOException;
}
