package unnamed;

import java.io.InputStream;

/**
 * HTTP response: the status code and the body (or error) stream.
 */
public final class HttpResponse
{
    /**
     * Status code and stream are fixed at construction; there are no setters.
     */
    private int statusCode;

    private InputStream stream;

    /**
     * The status code is stored as given, with no range check.
     */
    public HttpResponse(int statusCode, InputStream stream)
    {
        this.statusCode = statusCode;
        // The stream is kept as given; callers read from it directly.
        this.stream = stream;
    }

    public final InputStream getStream()
    {
        return stream;
    }

    public final int getStatusCode()
    {
        return statusCode;
    }
}
