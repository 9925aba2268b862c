/*
 * Holds the configurable names of the response's type, code and message fields, plus the
 * server-time name inherited from ServerTimeField. Each starts at a fixed default, and the setters
 * accept any string, null included.
 */
package unnamed;

public final class ResponseFields extends ServerTimeField {

    private String typeField    = "xfad";
    private String codeField    = "retCode";
    private String messageField = "message";

    public String getTypeField() {
        return this.typeField;
    }

    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    public String getCodeField() {
        return this.codeField;
    }

    public void setCodeField(String codeField) {
        this.codeField = codeField;
    }

    public String getMessageField() {
        return this.messageField;
    }

    public void setMessageField(String messageField) {
        this.messageField = messageField;
    }
}
