package unnamed;

/**
 * An object that has an ASN.1 value.
 */
public interface Encodable {

    /**
     * The ASN.1 value used when this object is written out.
     */
    ResultValue toResultValue();
}
