/*
 * Bundles length limits, response field names, a server-time field name and three boolean
 * switches. Field names and accessor names differ: ready backs the URL-encryption flag, sessionId
 * the URL-encryption key, complete the advanced-activation flag and closed the checksum flag. Any
 * edit must therefore follow the accessor, not the field name.
 */
package unnamed;

import java.util.Vector;

/**
 * Settings of the configuration's {@code <BackwardCompatibility>} section. It starts with a
 * challenge length range, eight data-field length ranges and all flags false.
 */
public final class ResponseContext {

    /**
     * No constructor sets this, so getUrlEncryptionKey returns null until setUrlEncryptionKey is
     * called.
     */
    private String sessionId;

    private LengthRange header;
    /**
     * Raw Vector of the LengthRange entries built below; getBlocks returns this same list, so
     * callers can replace or add entries.
     */
    private Vector blocks;

    /**
     * ResponseFields inherits its own serverTime name from ServerTimeField, separate from the
     * serverTime object below.
     */
    private ResponseFields responseFields;

    private ServerTimeField serverTime;

    private boolean ready;
    private boolean complete;
    private boolean closed;

    public ResponseContext() {
        this.header = new LengthRange();

        this.blocks = new Vector();
        // The first block has minimum length 1, the other seven 0; all have maximum length 16.
        blocks.addElement(new LengthRange(1, 16));

        // i starts at 1 because index 0 is already filled, so the Vector holds exactly eight
        // ranges after the loop.
        for (int i = 1; i < 8; i++) {
            this.blocks.addElement(new LengthRange());
        }

        this.responseFields = new ResponseFields();
        this.serverTime = new ServerTimeField();

        // These assignments restate Java's false default for each flag.
        this.ready = false;
        this.complete = false;
        this.closed = false;
    }

    public LengthRange getHeader() {
        return this.header;
    }

    public Vector getBlocks() {
        return this.blocks;
    }

    public ResponseFields getResponseFields() {
        return this.responseFields;
    }

    public ServerTimeField getServerTime() {
        return this.serverTime;
    }

    public boolean isUrlEncryptionEnabled() {
        return this.ready;
    }

    public void setUrlEncryptionEnabled(boolean ready) {
        this.ready = ready;
    }

    public String getUrlEncryptionKey() {
        return this.sessionId;
    }

    public void setUrlEncryptionKey(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isAdvancedActivationV1() {
        return this.complete;
    }

    public void setAdvancedActivationV1(boolean complete) {
        this.complete = complete;
    }

    public boolean isChecksumV1() {
        return this.closed;
    }

    public void setChecksumV1(boolean closed) {
        this.closed = closed;
    }
}
