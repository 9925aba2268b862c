package unnamed;

public final class HttpRequest {

    /**
     * GET by default; url and body start null.
     */
    private String method  = "GET";
    private String url;
    private String body;
    private boolean sent  = false;

    public String getMethod() {
        return this.method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isSent() {
        return this.sent;
    }

    // The argument is ignored: calling this always sets the flag.
    public void markSent(boolean sent) {
        // The flag stays true once set, and copies keep it.
        this.sent = true;
    }

    /**
     * Returns a copy of this object.
     * 
     * @return a copy of this object
     */
    public HttpRequest copy() {
        // Makes a shallow copy: the strings are shared, which is fine since they cannot change.
        HttpRequest result = new HttpRequest();

        result.method = this.method;
        result.url = this.url;
        result.body = this.body;
        result.sent = this.sent;

        return result;
    }
}
