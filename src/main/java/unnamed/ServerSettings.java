package unnamed;

/**
 * Plain settings holder; every field starts at the default shown and is changed only through its
 * accessor.
 */
public final class ServerSettings {

    private String  title        = null;
    private String  subtitle     = null;
    private boolean displayed    = true;
    /**
     * Starts at 60; the setter stores any int unchecked, including zero or negative values.
     */
    private int     timeout      = 60;
    private boolean locked       = false;
    private boolean verified     = false;
    private boolean serialNumberDisplayed = false;
    private boolean requestSet   = false;
    private boolean centered     = true;

    private HttpRequest request = new HttpRequest();

    public boolean isDisplayed()                    { return this.displayed; }
    public void    setDisplayed(boolean displayed)  { this.displayed = displayed; }

    public int  getTimeout()                 { return this.timeout; }
    public void setTimeout(int timeout)      { this.timeout = timeout; }

    // The argument is ignored: calling this always sets the flag.
    public boolean isLocked()                { return this.locked; }
    /**
     * Once set, this flag cannot be cleared through this class, because no method assigns false.
     */
    public void    lock(boolean locked)      { this.locked = true; }

    public String  getTitle()                { return this.title; }
    public void    setTitle(String title)    { this.title = title; }

    // The argument is ignored: calling this always sets the flag.
    public boolean isVerified()                  { return this.verified; }
    /**
     * No method here resets this flag, so verification is one-way for the life of the object.
     */
    public void    verify(boolean verified)      { this.verified = true; }

    public String  getSubtitle()                { return this.subtitle; }
    public void    setSubtitle(String subtitle) { this.subtitle = subtitle; }

    public boolean isSerialNumberDisplayed()                                { return this.serialNumberDisplayed; }
    public void    setSerialNumberDisplayed(boolean serialNumberDisplayed)  { this.serialNumberDisplayed = serialNumberDisplayed; }

    // The argument is ignored: calling this always sets the flag.
    public boolean isRequestSet()                      { return this.requestSet; }
    /**
     * Like lock and verify, markRequestSet is one-way once called.
     */
    public void    markRequestSet(boolean requestSet)  { this.requestSet = true; }

    public HttpRequest getRequest()                       { return this.request; }
    public void        setRequest(HttpRequest request)    { this.request = request; }

    public boolean isCentered()                  { return this.centered; }
    public void    setCentered(boolean centered) { this.centered = centered; }

    public boolean isInternalValidation()                             { return this.internalValidation; }
    public void    setInternalValidation(boolean internalValidation)  { this.internalValidation = internalValidation; }

    /**
     * Declared last but set before any constructor code runs, so isInternalValidation starts
     * false.
     */
    private boolean internalValidation = false;
}
