package unnamed;

/**
 * <p>An identifier together with its parameters, encoded as a sequence.</p>
 */
public final class PairSequence extends ResponseBase implements SequenceConstants {

    /**
     * Identifier of the pair.
     */
    private ErrorValue algorithm;

    /**
     * Parameters belonging to the identifier.
     */
    private ResultValue parameters;

    /**
     * <p>Constructor for the {@link PairSequence} class with a single number as parameter.</p>
     *
     * @param generator the number stored as parameter.
     */
    public PairSequence(final BigNumber generator) {
        // Identifier PRIME_FIELD with a single integer as parameters.
        this.algorithm = PRIME_FIELD;
        this.parameters = new IntegerValue(generator);
    }

    /**
     * <p>Constructor with one or three reduction terms; {@code k2} of zero selects one term.</p>
     *
     * @param m  first value
     * @param k1 first term
     * @param k2 second term, or zero
     * @param k3 third term
     */
    public PairSequence(final int m, final int k1, final int k2, final int k3) {
        this.algorithm = CHARACTERISTIC_TWO_FIELD;

        final EncodableVector v = new EncodableVector();

        v.add(new IntegerValue(m));

        // A k2 of zero selects the trinomial form and ignores k3: (233, 74, 0, 0) encodes as [233,
        // TRINOMIAL_BASIS, 74]. Otherwise (163, 3, 6, 7) encodes as [163, PENTANOMIAL_BASIS, [3,
        // 6, 7]].
        if (k2 == 0) {
            v.add(TRINOMIAL_BASIS);
            v.add(new IntegerValue(k1));
        } else {
            v.add(PENTANOMIAL_BASIS);
            final EncodableVector v2 = new EncodableVector();
            v2.add(new IntegerValue(k1));
            v2.add(new IntegerValue(k2));
            v2.add(new IntegerValue(k3));
            v.add(new DerSequenceValue(v2));
        }

        this.parameters = new DerSequenceValue(v);
    }

    /**
     * Constructs the {@link PairSequence}.
     *
     * @param sequence Sequence data already parsed.
     */
    public PairSequence(final SequenceReader sequence) {
        // Only the first two elements are read; other element types fail the casts with
        // ClassCastException.
        this.algorithm = (ErrorValue) sequence.getObjectAt(0);
        this.parameters = (ResultValue) sequence.getObjectAt(1);
    }

    /**
     * Returns the identifier.
     *
     * @return the identifier
     */
    public final ErrorValue getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Returns the parameters.
     *
     * @return the parameters
     */
    public final ResultValue getParameters() {
        return this.parameters;
    }

    /**
     * <p>Builds the sequence of identifier and parameters.</p>
     *
     * @return the encodable sequence.
     */
    @Override
    public final ResultValue toPrimitive() {
        // Same order the sequence constructor reads back: identifier, then parameters.
        final EncodableVector v = new EncodableVector();
        v.add(this.algorithm);
        v.add(this.parameters);
        return new DerSequenceValue(v);
    }

}
