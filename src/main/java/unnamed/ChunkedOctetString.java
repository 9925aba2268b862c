/*
 * Holds an octet string's bytes, plus the chunk vector when built from one, and encodes it either
 * as a constructed indefinite-length value of chunks or through the superclass. The vector
 * constructor joins the chunks' octets and keeps the vector. The byte-array constructor leaves
 * chunks null, so getChunkEnumeration cuts the bytes into new 1000-byte pieces on each call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.BERTags;

/**
 * OCTET STRING that is written in chunks, as a constructed value of indefinite length,
 * to the chunked output streams.
 */

public final class ChunkedOctetString extends OctetStringValue {

    /**
     * Data chunks
     */
    private Vector chunks;

    /**
     * Chunk size in bytes
     */
    private static final int defaultChunkSize = 1000;

    /**
     * Each element must be an OctetStringValue; any other type raises IllegalArgumentException
     * naming its class. An empty vector gives an empty array.
     */
    private static byte[] concatenate(final Vector octs) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        for (int index = 0; index != octs.size(); index++) {
            try {
                OctetStringValue oct = (OctetStringValue) octs.elementAt(index);
                outputStream.write(oct.getOctets());
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(
                        octs.elementAt(index).getClass().getName() + " found in input should only contain DEROctetString");
            } catch (IOException e) {
                throw new IllegalArgumentException("exception converting octets " + e.toString());
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * @param string The octets making up the octet string.
     */
    public ChunkedOctetString(final byte[] string) {
        super(string);
    }

    public ChunkedOctetString(final Vector chunks) {
        super(concatenate(chunks));
        // The vector is kept as given, so later changes to it show up in the chunks written but
        // not in getOctets.
        this.chunks = chunks;
    }

    @Override
    public final byte[] getOctets() {
        return this.octets;
    }

    public final Enumeration getChunkEnumeration() {
        if (this.chunks == null) {
            Vector inputs = new Vector();
            for (int ik = 0; ik < this.octets.length; ik += defaultChunkSize) {
                // The end index is clamped to the length. For 2500 bytes the pieces are 1000, 1000
                // and 500 bytes; an empty array gives no pieces.
                int remainder =  ik + defaultChunkSize > this.octets.length? this.octets.length  : ik + defaultChunkSize;
                int len = remainder - ik;
                byte[] input = new byte[len];
                System.arraycopy(this.octets, ik, input, 0, input.length);
                inputs.addElement(new OctetStringValue(input));
            }
            return inputs.elements();
        } else {
            return this.chunks.elements();
        }
    }

    @Override
    public final void encode(final EncodingOutputStream out) throws IOException {
        // Only these two stream types get the chunked form; any other stream takes the superclass
        // encoding.
        if ((out instanceof DerOutputMarker) || (out instanceof ObjectEncoder)) {
            // Constructed octet string tag, indefinite length
            out.write(BERTags.CONSTRUCTED | BERTags.OCTET_STRING);

            // A length byte of 0x80 means indefinite length, so the two zero bytes after the
            // chunks mark the end.
            out.write(0x80);

            final Enumeration e = this.getChunkEnumeration();
            while (e.hasMoreElements()) {
                out.writeObject(e.nextElement());
            }

            // End-of-contents marker
            out.write(0x00);
            out.write(0x00);
        } else {
            super.encode(out);
        }
    }

}
