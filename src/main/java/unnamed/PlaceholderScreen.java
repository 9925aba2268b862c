package unnamed;

/**
 * Placeholder screen.
 */
public final class PlaceholderScreen extends Screen {
}
