package unnamed;

/**
 * Single file upload.
 */
public final class Upload
{
    /**
     * Label of the content in this upload.
     */
    private String name;

    /**
     * The array is stored and returned by reference, so changes made by the caller show through.
     */
    private byte[] data;

    private byte[] dynamicVector;

    /**
     * User identifier.
     */
    private String userId;

    private String registrationId;

    /**
     * builtIn and postActivated start as false.
     */
    private boolean builtIn;

    private boolean postActivated;

    /**
     * True when data has already been initialized.
     */
    private boolean loaded = false;

    /**
     * Current upload status.
     */
    private String state = "LATER";

    public final String getName()
    {
        return this.name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final byte[] getData()
    {
        return data;
    }

    /**
     * Setting data, even null, always marks the upload as loaded.
     */
    public final void setData(byte[] data)
    {
        loaded = true;
        this.data = data;
    }

    public final byte[] getDynamicVector()
    {
        return dynamicVector;
    }

    public final void setDynamicVector(byte[] dynamicVector)
    {
        this.dynamicVector = dynamicVector;
    }

    public final String getUserId()
    {
        return userId;
    }

    public final void setUserId(String userId)
    {
        this.userId = userId;
    }

    public final String getRegistrationId()
    {
        return registrationId;
    }

    public final void setRegistrationId(String registrationId)
    {
        this.registrationId = registrationId;
    }

    public final String getState()
    {
        return state;
    }

    public final void setState(String state)
    {
        this.state = state;
    }

    public final boolean isBuiltIn()
    {
        return builtIn;
    }

    /**
     * Ignores its argument and always sets builtIn to true, so there is no way to clear builtIn once it
     * is set.
     */
    public final void setBuiltIn(boolean builtIn)
    {
        this.builtIn = true;
    }

    public final boolean isPostActivated()
    {
        return postActivated;
    }

    public final void setPostActivated(boolean postActivated)
    {
        this.postActivated = postActivated;
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Lets loaded be cleared without touching data.
     */
    public final void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }
}
