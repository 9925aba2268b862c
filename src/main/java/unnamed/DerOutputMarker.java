package unnamed;

/**
 * Marks an output stream that writes octet strings in chunks.
 */
public interface DerOutputMarker {
}
