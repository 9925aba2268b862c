/*
 * Mutable holder for the result of a load: body and hash bytes, a timestamp, content type,
 * location, ready flag, integer code, error message and a status string. Before any setter runs,
 * status is "LATER", ready is false, code and timestamp are 0, and every other field is null.
 */
package unnamed;

public final class Reply
{
    private byte[] body;
    
    private byte[] hash;

    private long timestamp;
    
    private String contentType;
    
    private String location;

    private boolean ready;
    
    private int code;

    /** Error message, null by default */
    private String errorMessage = null;

    /** Loading status, set to 'LATER' by default */
    private String status = "LATER";

    public final byte[] getBody()
    {
        return body;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getBody;
     * setHash behaves the same way.
     */
    public final void setBody(byte[] body)
    {
        this.body = body;
    }

    public final byte[] getHash()
    {
        return hash;
    }

    public final void setHash(byte[] hash)
    {
        this.hash = hash;
    }
    
    public final long getTimestamp()
    {
        return timestamp;
    }

    public final void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public final String getErrorMessage()
    {
        return errorMessage;
    }

    public final void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public final String getContentType()
    {
        return contentType;
    }

    public final void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public final String getStatus()
    {
        return status;
    }

    /**
     * Any string is accepted; nothing here restricts status to a fixed set of values or ties it to
     * ready or code.
     */
    public final void setStatus(String status)
    {
        this.status = status;
    }

    public final String getLocation()
    {
        return location;
    }

    public final void setLocation(String location)
    {
        this.location = location;
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public final int getCode()
    {
        return code;
    }

    public final void setCode(int code)
    {
        this.code = code;
    }
}
