package unnamed;

/**
 * Key/value pair of strings.
 */
public final class Pair
{
    /** tuple key */
    private final String key;

    /** tuple value */
    private final String value;

    public Pair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public final String getValue()
    {
        return value;
    }

    public final String getKey()
    {
        return this.key;
    }
}
