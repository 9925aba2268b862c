package unnamed;

/**
 * Pair of labels; the secondary one is built from a value and takes
 * the values of a text store.
 */
public final class DualLabel
implements ScreenComponent
{
    /** primary label */
    private final Instance primary;
    
    /** secondary label */
    private final Instance secondary;

    /**
     * The label and secondary arguments are not used; data must not be null, since its values are
     * read here.
     */
    public DualLabel(String label, Instance primary, String secondary, TextStore data, String value)
    {
        this.primary = primary;
        this.secondary = new Instance(value);
        this.secondary.setValues(data.getValues());
    }

    public final Instance getPrimary()
    {
        return primary;
    }

    public final Instance getSecondary()
    {
        return secondary;
    }
}
