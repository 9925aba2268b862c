/*
 * Holds two Instance labels, first and second, fixed at construction and returned unchanged by the
 * getters; nothing rejects null.
 */
package unnamed;

public final class LabelPair
implements ScreenComponent
{
    /** primary label */
    private final Instance first;
    
    /** secondary label */
    private final Instance second;

    public LabelPair(Instance primary, Instance secondary)
    {
        this.first = primary;
        this.second = secondary;
    }

    public final Instance getFirst()
    {
        return first;
    }

    public final Instance getSecond()
    {
        return second;
    }
}
