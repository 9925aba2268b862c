package unnamed;

/**
 * A start position and a length, both changeable afterwards.
 */
public final class Segment2 {

    private int start;
    private int length;

    public Segment2(int start, int length) {
        this.start = start;
        this.length = length;
    }

    /**
     * Starts at position 0 with length 16.
     */
    public Segment2() {
        this(0, 16);
    }

    /**
     * Returns the position of this segment.
     * 
     * @return the position of this segment
     */
    public int getStart() {
        return this.start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Returns the length of this segment.
     *
     * @return the length of this segment
     */
    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
