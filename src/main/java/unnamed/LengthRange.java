package unnamed;

/**
 * A minimum and a maximum length, both changeable afterwards.
 */
public final class LengthRange {

    private int minLength;
    private int maxLength;

    /**
     * Both values are stored as given; a minimum above the maximum is kept unchanged.
     */
    public LengthRange(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /**
     * Minimum length 0, maximum length 16.
     */
    public LengthRange() {
        this(0, 16);
    }

    /**
     * Returns the minimum length.
     * 
     * @return the minimum length
     */
    public int getMinLength() {
        return this.minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * Returns the maximum length.
     *
     * @return the maximum length
     */
    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * Changing one bound leaves the other as it is.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
