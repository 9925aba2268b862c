package unnamed;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERSet;

/**
 * Factory for creating ASN.1 sequences
 */
final class SequenceFactory {

    private static BERSequence emptySequence = new BERSequence();

    static {
        // Created for its initialization only; the instance is not kept
        new BERSet();
    }

    /**
     * @param v the set of objects to be made into the sequence.
     * @return the shared empty sequence, or a new sequence of the elements.
     */
    static BERSequence create(final ASN1EncodableVector v) {
        // Every empty result is the same shared instance; a non-empty vector always gives a new
        // sequence.
        return v.size() <= 0 ? SequenceFactory.emptySequence : new BERSequence(v);
    }
}
