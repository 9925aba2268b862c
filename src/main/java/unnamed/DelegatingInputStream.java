package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that delegates every call to an inner one.
 */
public class DelegatingInputStream extends InputStream {

    /**
     * Wrapped input stream
     */
    private InputStream wrapped;

    /**
     * Constructs a delegating stream issued from the given input stream
     *
     * @param wrapped stream to delegate to
     */
    protected DelegatingInputStream(InputStream wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public int read() throws IOException {
        return wrapped.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routes through this class's three-argument read, so a subclass overriding that one also
        // intercepts this call. A null buffer throws NullPointerException.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return wrapped.read(buffer, offset, length);
    }

    @Override
    public long skip(long n) throws IOException {
        return wrapped.skip(n);
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    @Override
    public void mark(int readLimit) {
        // Mark and reset work only as far as the wrapped stream supports them.
        wrapped.mark(readLimit);
    }

    @Override
    public void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }
}
