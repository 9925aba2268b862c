package unnamed;

/**
 * Plain settings holder; every field starts at the default shown and is changed only through its
 * accessor.
 */
public final class ServerSettings {

    private String  title        = null;
    private String  subtitle     = null;
    private boolean enabled      = true;
    /**
     * Starts at 60; the setter stores any int unchecked, including zero or negative values.
     */
    private int     timeout      = 60;
    private boolean locked       = false;
    private boolean verified     = false;
    private boolean visible      = false;
    private boolean confirmed    = false;
    private boolean active       = true;

    private HttpRequest request = new HttpRequest();

    public boolean isEnabled()                  { return this.enabled; }
    public void    setEnabled(boolean enabled)  { this.enabled = enabled; }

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

    public boolean isVisible()                  { return this.visible; }
    public void    setVisible(boolean visible)  { this.visible = visible; }

    // The argument is ignored: calling this always sets the flag.
    public boolean isConfirmed()                  { return this.confirmed; }
    /**
     * Like lock and verify, confirmation is one-way once called.
     */
    public void    confirm(boolean confirmed)     { this.confirmed = true; }

    public HttpRequest getRequest()                       { return this.request; }
    public void        setRequest(HttpRequest request)    { this.request = request; }

    public boolean isActive()               { return this.active; }
    public void    setActive(boolean active) { this.active = active; }

    public boolean isPending()                  { return this.pending; }
    public void    setPending(boolean pending)  { this.pending = pending; }

    /**
     * Declared last but still initialised before any constructor code runs, so isPending starts
     * false.
     */
    private boolean pending = false;
}
