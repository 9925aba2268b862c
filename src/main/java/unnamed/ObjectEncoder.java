package unnamed;

import java.io.IOException;

/**
 * Utility class for writing in ASN.1 representations of objects.
 */

public final class ObjectEncoder extends EncodingOutputStream {

    /**
     * encode the object o into the stream represented by this encoder.
     * <p>
     * The method accepts <code>null</code> values by writing a null value,
     * <code>ResultValue</code> objects by deferring to their encode methods, and
     * <code>Encodable</code> objects by encoding their value.
     *
     * @param obj object to be written to the stream represented by this encoder.
     * @throws java.io.IOException if the object cannot be encoded or the stream written to.
     */
    @Override
    public final void writeObject(final Object obj)
            throws IOException {
        // null is written as a null value. ResultValue is tested before Encodable, so an object of
        // both types encodes itself directly.
        if (obj == null) {
            this.writeNull();
        } else if (obj instanceof ResultValue) {
            ((ResultValue) obj).encode(this);
        } else if (obj instanceof Encodable) {
            ((Encodable) obj).toResultValue().encode(this);
        } else {
            // Any other type fails with IOException.
            throw new IOException("object not BEREncodable");
        }
    }

    protected ObjectEncoder() {
        super(null);
    }
}
