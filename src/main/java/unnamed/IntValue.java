/*
 * Mutable holder for one int, zero until setValue is called.
 */
package unnamed;

public final class IntValue {
    
    private int value;
    
    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }
 
}
