package unnamed;

import java.util.Vector;

/**
 * A transaction waiting to be signed. Its fields stay null until setFields is called, and the
 * vector passed in is stored as given.
 */
public final class PendingTransaction
{
    private String title;

    private String description;

    /**
     * This is a raw Vector, so the element type is not checked here.
     */
    private Vector fields;

    public final String getTitle()
    {
        return title;
    }

    public final String getDescription()
    {
        return description;
    }

    public final Vector getFields()
    {
        return fields;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final void setDescription(String description)
    {
        this.description = description;
    }

    public final void setFields(Vector fields)
    {
        // Stored by reference, so later changes to the caller's vector show up through getFields.
        this.fields = fields;
    }
}
