package unnamed;

/**
 * Client keys of a secure registration, as hex text: the public key and initial vector sent to the
 * server, and the private key, CHS key and client nonce kept to read its reply.
 */
public final class KeyMaterial {

    /**
     * All fields are final and there are no setters, so new keys need a new instance.
     */
    private final String publicKey;
    private final String initialVector;
    private final String privateKey;
    private final String secret;
    private final String salt;

    /**
     * All five are Strings, so swapping two arguments still compiles but mixes up the keys.
     */
    public KeyMaterial(String publicKey, String initialVector, String privateKey, String secret, String salt) {
        this.publicKey = publicKey;
        this.initialVector = initialVector;
        this.privateKey = privateKey;
        this.secret = secret;
        this.salt = salt;
    }

    public final String getPublicKey() {
        return publicKey;
    }

    public final String getInitialVector() {
        return initialVector;
    }

    public final String getPrivateKey() {
        return privateKey;
    }

    public final String getSecret() {
        return secret;
    }

    public final String getSalt() {
        return salt;
    }
}
