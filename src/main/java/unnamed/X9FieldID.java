package unnamed;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * <p>An identifier together with its parameters, encoded as a sequence.</p>
 */
public final class X9FieldID extends ASN1Object implements X9ObjectIdentifiers {

    /**
     * Identifier of the field type, prime_field or characteristic_two_field.
     */
    private ASN1ObjectIdentifier algorithm;

    /**
     * Parameters belonging to the identifier.
     */
    private ASN1Primitive parameters;

    /**
     * <p>Constructor for the {@link X9FieldID} class with a single number as parameter.</p>
     *
     * @param generator the number stored as parameter.
     */
    public X9FieldID(final BigInteger generator) {
        // Identifier PRIME_FIELD with a single integer as parameters.
        this.algorithm = prime_field;
        // Encodes as SEQUENCE { prime_field, INTEGER generator }. The value is not checked in any
        // way.
        this.parameters = new ASN1Integer(generator);
    }

    /**
     * <p>Constructor with one or three reduction terms; {@code k2} of zero selects one term.</p>
     *
     * @param m  first value
     * @param k1 first term
     * @param k2 second term, or zero
     * @param k3 third term
     */
    public X9FieldID(final int m, final int k1, final int k2, final int k3) {
        // As in X9.62, m is the degree of the binary field and k1..k3 are the exponents of the
        // reduction polynomial's middle terms. No range or ordering check is made.
        this.algorithm = characteristic_two_field;

        final ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(new ASN1Integer(m));

        // A k2 of zero selects the trinomial form and ignores k3: (233, 74, 0, 0) encodes as [233,
        // TRINOMIAL_BASIS, 74]. Otherwise (163, 3, 6, 7) encodes as [163, PENTANOMIAL_BASIS, [3,
        // 6, 7]].
        if (k2 == 0) {
            v.add(tpBasis);
            v.add(new ASN1Integer(k1));
        } else {
            v.add(ppBasis);
            final ASN1EncodableVector v2 = new ASN1EncodableVector();
            v2.add(new ASN1Integer(k1));
            v2.add(new ASN1Integer(k2));
            v2.add(new ASN1Integer(k3));
            v.add(new DERSequence(v2));
        }

        // The parameters form one sequence: m, the basis identifier, then the basis parameters.
        this.parameters = new DERSequence(v);
    }

    /**
     * Constructs the {@link X9FieldID}.
     *
     * @param sequence Sequence data already parsed.
     */
    public X9FieldID(final ASN1Sequence sequence) {
        // Only the first two elements are read; other element types fail the casts with
        // ClassCastException.
        this.algorithm = (ASN1ObjectIdentifier) sequence.getObjectAt(0);
        // Elements after the second are dropped, so re-encoding a longer parsed sequence through
        // toASN1Primitive loses them.
        this.parameters = (ASN1Primitive) sequence.getObjectAt(1);
    }

    /**
     * Returns the identifier.
     *
     * @return the identifier
     */
    public final ASN1ObjectIdentifier getIdentifier() {
        return this.algorithm;
    }

    /**
     * Returns the parameters.
     *
     * @return the parameters
     */
    public final ASN1Primitive getParameters() {
        return this.parameters;
    }

    /**
     * <p>Builds the sequence of identifier and parameters.</p>
     *
     * @return the encodable sequence.
     */
    @Override
    public final ASN1Primitive toASN1Primitive() {
        // Same order the sequence constructor reads back: identifier, then parameters.
        final ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.algorithm);
        v.add(this.parameters);
        // Always exactly two elements, whichever constructor built the object.
        return new DERSequence(v);
    }

}
