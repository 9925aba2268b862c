package unnamed;

/**
 * Marker for the parts a Descriptor holds as its children.
 */
public interface ScreenComponent {
}
