package unnamed;

/**
 * Uneditable or editable text field.
 */
public final class FormField
implements ScreenComponent
{
    private boolean loaded;
    
    /** field definition (label and value) */
    private final DescribedInstance definition;

    private final int index;

    /** field key, may be null */
    private final String key;

    /** Max char length */
    private final int maxLength;

    /** If true field is editable */
    private final boolean editable;

    /** Is a filled data is required for this field */
    private final boolean required;

    /** Is this field is secret */
    private final boolean secret;

    /**
     * All flags are fixed at construction; loaded stays false.
     */
    public FormField(int index, DescribedInstance definition, int maxLength, boolean editable, boolean required, boolean secret, String key)
    {
        this.index = index;
        this.definition = definition;
        this.key = key;
        this.maxLength = maxLength;
        this.editable = editable;
        this.required = required;
        this.secret = secret;
        this.loaded = false;
    }

    /**
     * Creates a field without key that is not secret.
     *
     * @param index
     * @param definition
     * @param maxLength
     * @param editable
     * @param required
     */
    public FormField(int index, DescribedInstance definition, int maxLength, boolean editable, boolean required)
    {
        // not secret by default (secret=false) :
        this(index, definition, maxLength, editable, required, false, null);
    }

    /**
     * Creates a field without key.
     */
    public FormField(int index, DescribedInstance definition, int maxLength, boolean editable, boolean required, boolean secret)
    {
        this(index, definition, maxLength, editable, required, secret, null);
    }

    public final DescribedInstance getDefinition()
    {
        return definition;
    }

    public final String getKey()
    {
        return key;
    }

    public final int getMaxLength()
    {
        return maxLength;
    }

    public final boolean isEditable()
    {
        return editable;
    }

    public final boolean isRequired()
    {
        return required;
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    public final boolean isSecret()
    {
        return secret;
    }

    public final int getIndex()
    {
        return index;
    }
}
