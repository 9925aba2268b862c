package unnamed;

/**
 * Factory for creating ASN.1 sequences
 */
final class SequenceFactory {

    private static SequenceValue emptySequence = new SequenceValue();

    static {
        // Created for its initialization only; the instance is not kept
        new SetValue();
    }

    /**
     * @param v the set of objects to be made into the sequence.
     * @return the shared empty sequence, or a new sequence of the elements.
     */
    static SequenceValue create(final EncodableVector v) {
        // Every empty result is the same shared instance; a non-empty vector always gives a new
        // sequence.
        return v.elements.size() <= 0 ? SequenceFactory.emptySequence : new SequenceValue(v);
    }
}
