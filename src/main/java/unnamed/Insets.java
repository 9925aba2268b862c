/*
 * Holds a mutable left, top, right and bottom padding and applies it to a View's padding.
 */
package unnamed;

import android.view.View;

public final class Insets implements Cloneable {

	private int left;
	private int top;
	private int right;
	private int bottom;

	/**
	 * Both clone and copy return a separate Insets, so mutating the copy with setTop or setBottom
	 * leaves a shared constant unchanged.
	 */
	@Override public final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public Insets(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Reads the fields directly and passes them to setPadding in left, top, right, bottom order.
	 */
	public static void applyPadding(final View view, final Insets insets) {
		view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
	}

	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final void setTop(final int top) {
		this.top = top;
	}

	public final int getRight() {
		return right;
	}

	public final int getBottom() {
		return bottom;
	}

	public final void setBottom(final int bottom) {
		this.bottom = bottom;
	}

	/**
	 * The four fields are primitives, so the copy shares no state with this object.
	 */
	public final Insets copy() throws CloneNotSupportedException {
		Insets clone = (Insets) super.clone();
		clone.left = left;
		clone.top = top;
		clone.right = right;
		clone.bottom = bottom;
		return clone;
	}

	public final String toString() {
		return new StringBuilder().append("left=").append(left).append(" top=").append(top).append(" right=").append(right).append(" bottom=").append(bottom).toString();
	}
}
