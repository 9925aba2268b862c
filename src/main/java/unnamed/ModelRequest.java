/*
 * SizedCommand carrying a NamedInstance model and a read-only flag; every construction goes
 * through the SizedCommand constructor, which reads colors from the active flow.
 */
package unnamed;

public final class ModelRequest
extends SizedCommand
{
    private final NamedInstance model;

    /**  read only option */
    private final boolean readOnly;

    public ModelRequest(NamedInstance model, int size, boolean readOnly)
    {
        super(size);
        this.model = model;
        this.readOnly = readOnly;
    }

    public ModelRequest(NamedInstance model, int size)
    {
        // readOnly defaults to false.
        this(model, size, false);
    }

    public final NamedInstance getModel()
    {
        return model;
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }
}
