/*
 * Mutable record describing one field: its index and size, four flags (mandatory, repeatable,
 * hidden, read-only), a primary and a secondary FormatSpec and an array of FormatPair. Setters
 * store values and getters return them as given, with no checks, so unset fields keep the Java
 * defaults of zero, false and null.
 */
package unnamed;

public final class FormatDescriptor {
     
    private int size;
    private int index;
    private boolean mandatory;
    private boolean repeatable;
    private boolean hidden;
    private boolean readOnly;
    private FormatSpec primary;
    private FormatSpec secondary;
    private FormatPair[] pairs;
    
    public final void setIndex(int index) {
        this.index = index;
    }
    
    public final void setSize(int size) {
        this.size = size;
    }
    
    public final void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    
    public final void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }
    
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    public final void setPrimary(FormatSpec primary) {
        this.primary = primary;
    }
    
    public final void setSecondary(FormatSpec secondary) {
        this.secondary = secondary;
    }
    
    /**
     * The array is kept by reference; changing its elements after the call also changes what
     * getPairs returns.
     */
    public final void setPairs(FormatPair[] pairs) {
        this.pairs = pairs;
    }
    
    public final int getSize() {
        return size;
    }
    
    public final boolean isMandatory() {
        return mandatory;
    }
    
    public final boolean isRepeatable() {
        return repeatable;
    }
    
    public final boolean isHidden() {
        return hidden;
    }
    
    public final boolean isReadOnly() {
        return readOnly;
    }
    
    public final int getIndex() {
        return index;
    }
    
    public final FormatSpec getPrimary() {
        return primary;
    }
    
    public final FormatSpec getSecondary() {
        return secondary;
    }
    
    public final FormatPair[] getPairs() {
        return pairs;
    }
    
}
