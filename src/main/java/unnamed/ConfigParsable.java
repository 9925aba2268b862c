package unnamed;

/**
 * Marker of the token records that ActivationMessage fills from a static or dynamic vector.
 */
public interface ConfigParsable
{
}
