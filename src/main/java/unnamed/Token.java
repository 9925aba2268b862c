/*
 * Immutable wrapper around one string value, which may be null.
 */
package unnamed;

public final class Token
{
    private String value;

    public Token(String value)
    {
        this.value = value;
    }

    public final String getValue()
    {
        return value;
    }
}
