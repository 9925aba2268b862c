package unnamed;

import java.io.InputStream;

/**
 * Entry of an stream array it can not be changed after instanciation.
 */
public final class StreamEntry
{
    /**
     * Type and stream are fixed at construction; there are no setters.
     */
    private int type;

    private InputStream stream;

    public StreamEntry(int type, InputStream stream)
    {
        this.type = type;
        this.stream = stream;
    }

    public final InputStream getStream()
    {
        return stream;
    }

    public final int getType()
    {
        return type;
    }
}
