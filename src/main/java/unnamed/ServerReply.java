package unnamed;

/**
 * Decrypted reply of a secure registration: the activation data (XFAD), the counter code (XERC),
 * and the nonce and initial vector the activation request carries.
 */
public final class ServerReply {

    private final String data;
    private final String hint;
    private final String value;
    private final String summary;

    /**
     * All four values are stored as given, nulls included, and cannot be replaced after
     * construction. The class comment's field meanings are not checked against the names.
     */
    public ServerReply(String data, String hint, String value, String summary) {
        this.data = data;
        this.hint = hint;
        this.value = value;
        this.summary = summary;
    }

    public final String getData() {
        return data;
    }

    public final String getHint() {
        return hint;
    }

    public final String getValue() {
        return value;
    }

    public final String getSummary() {
        return summary;
    }
}
