package unnamed;

/**
 * Offline help page (OfflineHelp).
 */
public final class OfflineHelpScreen extends Screen {
}
