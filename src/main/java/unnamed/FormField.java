package unnamed;

/**
 * Uneditable or editable text field.
 */
public final class FormField
implements ScreenComponent
{
    private boolean visiblePassword;
    
    /** field definition (label and value) */
    private final DescribedInstance definition;

    private final int index;

    /** initial text, may be null */
    private final String value;

    /** Max char length */
    private final int maxLength;

    /** If true the field takes digits only */
    private final boolean numeric;

    /** If true the field is a password (masked) field */
    private final boolean password;

    /** If true the field is read-only (disabled) */
    private final boolean readOnly;

    /**
     * All flags are fixed at construction; visiblePassword stays false.
     */
    public FormField(int index, DescribedInstance definition, int maxLength, boolean numeric, boolean password, boolean readOnly, String value)
    {
        this.index = index;
        this.definition = definition;
        this.value = value;
        this.maxLength = maxLength;
        this.numeric = numeric;
        this.password = password;
        this.readOnly = readOnly;
        this.visiblePassword = false;
    }

    /**
     * Creates a field without initial text that is not read-only.
     *
     * @param index
     * @param definition
     * @param maxLength
     * @param numeric
     * @param password
     */
    public FormField(int index, DescribedInstance definition, int maxLength, boolean numeric, boolean password)
    {
        // not read-only by default (readOnly=false) :
        this(index, definition, maxLength, numeric, password, false, null);
    }

    /**
     * Creates a field without initial text.
     */
    public FormField(int index, DescribedInstance definition, int maxLength, boolean numeric, boolean password, boolean readOnly)
    {
        this(index, definition, maxLength, numeric, password, readOnly, null);
    }

    public final DescribedInstance getDefinition()
    {
        return definition;
    }

    public final String getValue()
    {
        return value;
    }

    public final int getMaxLength()
    {
        return maxLength;
    }

    public final boolean isNumeric()
    {
        return numeric;
    }

    public final boolean isPassword()
    {
        return password;
    }

    public final boolean isVisiblePassword()
    {
        return visiblePassword;
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }

    public final int getIndex()
    {
        return index;
    }
}
