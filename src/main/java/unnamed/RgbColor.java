/*
 * Mutable red, green and blue triple with no range checks, so values outside 0 to 255 are stored
 * as given. Its accessors are final, so AccentColor inherits them unchanged.
 */
package unnamed;

public class RgbColor {

    private int red;
    private int green;
    private int blue;

    /**
     * Stores the components unchecked; the no-argument constructor delegates here.
     */
    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public RgbColor() {
        this(0, 85, 150);
    }

    /*
     * Getters & setters
     */

    public final int getRed() {
        return this.red;
    }

    public final void setRed(int red) {
        this.red = red;
    }

    public final int getGreen() {
        return this.green;
    }

    public final void setGreen(int green) {
        this.green = green;
    }

    public final int getBlue() {
        return this.blue;
    }

    public final void setBlue(int blue) {
        this.blue = blue;
    }

    /**
     * The copy is a plain RgbColor even when this object is an AccentColor, so alpha is lost.
     */
    final RgbColor copy() {
        return new RgbColor(this.red, this.green, this.blue);
    }

    /**
     * Overwrites only the three components, so an AccentColor target keeps its own alpha; a null
     * src throws NullPointerException on the first read.
     */
    final void copyFrom(RgbColor src) {
        this.red = src.red;
        this.green = src.green;
        this.blue = src.blue;
    }
}
