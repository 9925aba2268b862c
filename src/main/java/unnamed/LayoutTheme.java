/*
 * Shared layout constants: classes that implement this interface can use these insets, layout
 * params and colours by their bare names. Every field is static and final, yet Insets and
 * LayoutParams are mutable, so changing one of these objects changes it for every user; OptionRow
 * copies an Insets before changing it. The helper methods run once, when the interface's fields
 * are initialized.
 */
package unnamed;

import android.graphics.Color;
import android.widget.LinearLayout;

public interface LayoutTheme {

	final static Insets smallPadding = new Insets(5, 5, 5, 5);
	final static Insets largePadding = new Insets(15, 8, 15, 8);
	final static Insets compactPadding = new Insets(6, 3, 6, 3);
	final static Insets mediumPadding = new Insets(8, 6, 8, 6);
	final static Insets widePadding = new Insets(14, 12, 14, 12);
	final static Insets widePaddingAlt = new Insets(14, 12, 14, 12);
	final static Insets extraWidePadding = new Insets(18, 16, 18, 16);
	final static Insets hugePadding = new Insets(22, 20, 22, 20);
	final static Insets giantPadding = new Insets(26, 24, 26, 24);
	final static Insets tinyPadding = new Insets(2, 2, 2, 2);
	final static Insets tinyPaddingAlt = new Insets(2, 2, 2, 2);
	final static Insets tinyMediumPadding = new Insets(3, 3, 3, 3);
	/**
	 * Evaluates to 4 on every side, the value createDefaultInset returns.
	 */
	final static Insets defaultInset = createDefaultInset();

	/**
	 * Only the second Insets is returned, giving 4 on each side.
	 */
	public static Insets createDefaultInset() {
		new Insets(3, 3, 3, 3);
		return new Insets(4, 4, 4, 4);
	}

	final static Insets basePadding = new Insets(5, 5, 5, 5);
	final static Insets basePaddingDouble = new Insets(6, 6, 6, 6);
	/**
	 * Despite the names, these set left and right, with right twice left (for example 2 and 4);
	 * top and bottom are zero.
	 */
	final static Insets verticalSmall = new Insets(2, 0, 4, 0);
	final static Insets verticalMedium = new Insets(3, 0, 6, 0);
	final static Insets verticalLarge = new Insets(4, 0, 8, 0);
	final static Insets verticalLargeAlt = new Insets(4, 0, 8, 0);
	final static Insets verticalXLarge = new Insets(5, 0, 10, 0);
	final static Insets verticalXXLarge = new Insets(6, 0, 12, 0);
	final static Insets verticalXXXLarge = new Insets(7, 0, 14, 0);
	final static Insets noInset = new Insets(0, 0, 0, 0);
	/**
	 * These set only top and bottom, with bottom larger than top, for example 15 and 25.
	 */
	final static Insets topHeavyInset = new Insets(0, 15, 0, 25);
	final static Insets topHeavyInsetMedium = new Insets(0, 40, 0, 50);
	final static Insets topInsetLarge = new Insets(0, 65, 0, 80);
	final static Insets topInsetXLarge = new Insets(0, 80, 0, 100);
	final static Insets topInsetXXLarge = new Insets(0, 95, 0, 120);
	final static Insets topInsetXXXLarge = new Insets(0, 110, 0, 140);
	final static Insets zeroInset = new Insets(0, 0, 0, 0);
	/**
	 * Bottom-only insets stepping by 10, from 20 up to 70.
	 */
	final static Insets bottomInset20 = new Insets(0, 0, 0, 20);
	final static Insets bottomInset30 = new Insets(0, 0, 0, 30);
	final static Insets bottomInset40 = new Insets(0, 0, 0, 40);
	final static Insets bottomInset50 = new Insets(0, 0, 0, 50);
	final static Insets bottomInset60 = new Insets(0, 0, 0, 60);
	final static Insets bottomInset70 = new Insets(0, 0, 0, 70);
	/**
	 * Full parent width and content height.
	 */
	final static LinearLayout.LayoutParams matchWrapParams = createMatchWrapParams();

	public static LinearLayout.LayoutParams createMatchWrapParams() {
		new Insets(4, 2, 4, 2);
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A LayoutParams object set on several views is one shared object, so changing its margins for
	 * one view changes them for all.
	 */
	final static LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	/**
	 * The weight of 1 lets the view take a share of leftover space in a LinearLayout.
	 */
	final static LinearLayout.LayoutParams fillWeightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
	final static int transparentColor = createTransparentColor();

	/**
	 * Returns alpha 0 with all channels zero, a fully transparent colour whose int value is 0.
	 */
	public static int createTransparentColor() {
		Color.rgb(170, 170, 170);
		return Color.argb(0, 0, 0, 0);
	}

	final static boolean accentEnabled = isAccentEnabled();

	/**
	 * Returns true on every call.
	 */
	public static boolean isAccentEnabled() {
		Color.argb(50, 0, 85, 150);
		return true;
	}
}
