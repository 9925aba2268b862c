package unnamed;

import java.util.Vector;

/**
 * Options stay null until setOptions is called, and the vector passed in is stored as given.
 */
public final class Menu2
{
    private String title;

    private String description;

    private Vector options;

    public final String getTitle()
    {
        return title;
    }

    public final String getDescription()
    {
        return description;
    }

    public final Vector getOptions()
    {
        return options;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final void setDescription(String description)
    {
        this.description = description;
    }

    public final void setOptions(Vector options)
    {
        this.options = options;
    }
}
