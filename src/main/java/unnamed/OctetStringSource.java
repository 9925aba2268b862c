package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An octet string whose content is read as a stream.
 */
public interface OctetStringSource extends Encodable {

    /**
     * Gives the octet content as a stream rather than as an array.
     */
    InputStream getOctetStream();

    /**
     * Callers must handle IOException.
     */
    ResultValue getLoadedValue() throws IOException;
}
