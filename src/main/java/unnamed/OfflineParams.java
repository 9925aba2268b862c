package unnamed;

/**
 * Offline activation values kept by LoginRequest while the password is asked on its own screen.
 */
public final class OfflineParams {
    private final String serial;
    private final String userIdentifier;
    private final String activationCode;
    private final String erc;
    private final String challenge;

    /**
     * All five parameters are Strings, so arguments passed in the wrong order still compile.
     * Values are stored unchecked, nulls included, and never change afterwards.
     */
    public OfflineParams(String serial, String userIdentifier, String activationCode, String erc, String challenge) {
        this.serial = serial;
        this.userIdentifier = userIdentifier;
        this.activationCode = activationCode;
        this.erc = erc;
        this.challenge = challenge;
    }

    public final String getSerial() {
        return serial;
    }

    public final String getUserIdentifier() {
        return userIdentifier;
    }

    public final String getActivationCode() {
        return activationCode;
    }

    public final String getErc() {
        return erc;
    }

    public final String getChallenge() {
        return challenge;
    }
}
