/*
 * Holds two FormatSpec values, either of which may be null, and renders them as first=second.
 */
package unnamed;

public final class FormatPair {
    
    private FormatSpec first;
    private FormatSpec second;
    
    public FormatPair(FormatSpec a, FormatSpec b) {
        this.first = a;
        this.second = b;
    }
    
    /**
     * Null parts render empty, and '=' is written only when second renders non-empty, so a null
     * first gives "=second".
     */
    public final String toString() {
        String s = "";
        if (first != null) {
            s += first.toString();
        }
        String s2 = "";
        if (second != null) {
            s2 += second.toString();
        }
        if (s2.length() != 0) {
        	s += "=" + s2;
        }
        return s;
    }
    
    /**
     * @return the first
     */
    public final FormatSpec getFirst() {
        return first;
    }
    
    /**
     * @return the second
     */
    public final FormatSpec getSecond() {
        return second;
    }
    
}
