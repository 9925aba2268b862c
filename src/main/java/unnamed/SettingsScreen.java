/*
 * Settings screen that keeps its sub-screens in a Vector and records where each kind sits with one
 * index field per kind. Each typed getter reads its index and casts the element at that position,
 * so the index must point at the right slot before the getter is called. Every index starts at -1,
 * meaning unset; a getter called then makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.util.Vector;

/**
 * Settings screen.
 */
public final class SettingsScreen extends Screen {

    private int passwordIndex     = -1;
    /**
     * spareIndex and tokenIndex have no typed getter; they are only stored and returned.
     */
    private int spareIndex        = -1;
    private int onlineSyncIndex   = -1;
    private int offlineSyncIndex  = -1;
    private int instanceInfoIndex = -1;
    private int providerInfoIndex = -1;
    private int renameIndex       = -1;
    private int deleteIndex       = -1;
    private int languageIndex     = -1;
    private int tokenIndex        = -1;

    /**
     * Private and reachable only through getScreens, so callers add entries through the returned
     * list.
     */
    private Vector screens = new Vector();

    /**
     * Creates a new settings screen.
     */
    public SettingsScreen() {
        super("Settings", "Settings");
    }

    /**
     * Bounds are not checked here: elementAt throws ArrayIndexOutOfBoundsException for -1 or for
     * any index at or past the size.
     */
    private Object screenAt(int index) {
        return this.screens.elementAt(index);
    }

    public ChangePasswordScreen getChangePasswordScreen() {
        // An index that points at a different screen type makes this cast throw
        // ClassCastException; a null element casts to null and is returned.
        return (ChangePasswordScreen) this.screenAt(this.passwordIndex);
    }

    public OnlineTimeSyncScreen getOnlineTimeSyncScreen() {
        return (OnlineTimeSyncScreen) this.screenAt(this.onlineSyncIndex);
    }

    public OfflineTimeSyncScreen getOfflineTimeSyncScreen() {
        return (OfflineTimeSyncScreen) this.screenAt(this.offlineSyncIndex);
    }

    public InstanceInfoScreen getInstanceInfoScreen() {
        return (InstanceInfoScreen) this.screenAt(this.instanceInfoIndex);
    }

    public ProviderInfoScreen getProviderInfoScreen() {
        return (ProviderInfoScreen) this.screenAt(this.providerInfoIndex);
    }

    public RenameInstanceScreen getRenameScreen() {
        return (RenameInstanceScreen) this.screenAt(this.renameIndex);
    }

    public DeleteInstanceScreen getDeleteScreen() {
        return (DeleteInstanceScreen) this.screenAt(this.deleteIndex);
    }

    public LanguageScreen getLanguageScreen() {
        return (LanguageScreen) this.screenAt(this.languageIndex);
    }

    public int getPasswordIndex() {
        return this.passwordIndex;
    }

    /**
     * Setters store any int without checking it against the Vector, so a bad index fails only when
     * its getter runs. For example, with screens holding [ChangePasswordScreen, LanguageScreen],
     * setPasswordIndex(0) and setLanguageIndex(1) make both getters work, while
     * setLanguageIndex(0) makes getLanguageScreen throw ClassCastException.
     */
    public void setPasswordIndex(int passwordIndex) {
        this.passwordIndex = passwordIndex;
    }

    public int getSpareIndex() {
        return this.spareIndex;
    }

    public void setSpareIndex(int spareIndex) {
        this.spareIndex = spareIndex;
    }

    public int getOnlineSyncIndex() {
        return this.onlineSyncIndex;
    }

    public void setOnlineSyncIndex(int onlineSyncIndex) {
        this.onlineSyncIndex = onlineSyncIndex;
    }

    public int getOfflineSyncIndex() {
        return this.offlineSyncIndex;
    }

    public void setOfflineSyncIndex(int offlineSyncIndex) {
        this.offlineSyncIndex = offlineSyncIndex;
    }

    public int getInstanceInfoIndex() {
        return this.instanceInfoIndex;
    }

    public void setInstanceInfoIndex(int instanceInfoIndex) {
        this.instanceInfoIndex = instanceInfoIndex;
    }

    public int getProviderInfoIndex() {
        return this.providerInfoIndex;
    }

    public void setProviderInfoIndex(int providerInfoIndex) {
        this.providerInfoIndex = providerInfoIndex;
    }

    public int getRenameIndex() {
        return this.renameIndex;
    }

    public void setRenameIndex(int renameIndex) {
        this.renameIndex = renameIndex;
    }

    public int getDeleteIndex() {
        return this.deleteIndex;
    }

    public void setDeleteIndex(int deleteIndex) {
        this.deleteIndex = deleteIndex;
    }

    public int getLanguageIndex() {
        return this.languageIndex;
    }

    public void setLanguageIndex(int languageIndex) {
        this.languageIndex = languageIndex;
    }

    /**
     * No typed getter uses this index, so it is never cast to a screen here.
     */
    public int getTokenIndex() {
        return this.tokenIndex;
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public Vector getScreens() {
        return this.screens;
    }
}
