/*
 * Fits a wrapped drawable to the host view's current size by a mode string: "wallpaper" covers the
 * view and crops the centred overflow, "logo" shows the whole image centred, "stretch" fills the
 * view, and any other mode gives empty bounds. Each draw also resets the layout params of a static
 * list of child views, spacing them evenly over the host's height. The child list and lastHeight
 * are static, so all instances share them, and setChildren replaces the list for all of them.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ScaledBackgroundDrawable extends Drawable {

	private final View hostView;
	private final String scaleMode;
	private Drawable background;
	private static int lastHeight;
	private static ArrayList children = new ArrayList();

	public ScaledBackgroundDrawable(final View view, final Drawable drawable, final String scaleMode) {
		hostView = view;
		background = drawable;
		this.scaleMode = scaleMode;
	}

	public final void draw(final Canvas canvas) {
		final int viewWidth = hostView.getWidth();
		final int viewHeight = hostView.getHeight();
		final int left;
		final int top;
		final int right;
		final int bottom;
		final int imageWidth = background.getIntrinsicWidth();
		final int imageHeight = background.getIntrinsicHeight();
		// The ratios use float division, so a zero height gives an infinite or NaN ratio and no
		// exception.
		final float viewRatio = (float) viewWidth / (float) viewHeight;
		final float imageRatio = (float) imageWidth / (float) imageHeight;
		if ("wallpaper".equals(scaleMode)) {
			final float scale;
			// A wider image is scaled to the view's height, so its width overflows; example: a
			// 100x200 view and a 200x200 image give scale 1 and bounds -50, 0, 150, 200.
			if (imageRatio > viewRatio)
				scale = (float) viewHeight / (float) imageHeight;
			else
				scale = (float) viewWidth / (float) imageWidth;

			final int scaledWidth = (int) (imageWidth * scale);
			final int scaledHeight = (int) (imageHeight * scale);
			if (imageRatio > viewRatio) {
				final int halfOverflow = (scaledWidth - viewWidth) / 2;
				left = -halfOverflow;
				top = 0;
				right = viewWidth + halfOverflow;
				bottom = scaledHeight;
			} else {
				final int halfOverflow = (scaledHeight - viewHeight) / 2;
				left = 0;
				top = -halfOverflow;
				right = scaledWidth;
				bottom = viewHeight + halfOverflow;
			}
		} else if ("logo".equals(scaleMode)) {
			// A wider image is scaled to the view's width; example: a 100x200 view and a 200x100
			// image give scale 0.5, a 50-pixel height, a gap of 75 and bounds 0, 75, 100, 125.
			final boolean fitsByWidth = imageRatio > viewRatio;
			final float scale;
			if (fitsByWidth)
				scale = (float) viewWidth / (float) imageWidth;
			else
				scale = (float) viewHeight / (float) imageHeight;

			final int scaledWidth = (int) (imageWidth * scale);
			final int scaledHeight = (int) (imageHeight * scale);
			if (fitsByWidth) {
				final int gap = (viewHeight - scaledHeight) / 2;
				left = 0;
				top = gap;
				right = viewWidth;
				bottom = viewHeight - gap;
			} else {
				final int gap = (viewWidth - scaledWidth) / 2;
				left = gap;
				top = 0;
				right = scaledWidth + gap;
				bottom = viewHeight - 0;
			}
		} else if ("stretch".equals(scaleMode)) {
			left = 0;
			top = 0;
			right = viewWidth;
			bottom = viewHeight;
		} else {
			right = 0;
			top = 0;
			left = 0;
			bottom = 0;
		}

		background.setBounds(left, top, right, bottom);
		background.draw(canvas);
		lastHeight = viewHeight;
		final int childCount = children.size();
		for (int index = 0; index < childCount; index++) {
			final View child = (View) children.get(index);
			// Each child gets an equal slice of the host height and half the slack as its margin;
			// example: a 600-pixel height and three 100-pixel children give (200 - 100) / 2 = 50.
			final int margin = (lastHeight / childCount - child.getHeight()) / 2;
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The first child gets only a bottom margin, even when it is the only child; the last
			// child gets only a top margin, and the middle children get both.
			if (index == 0)
				params.setMargins(0, 0, 0, margin);
			else if (index == childCount - 1)
				params.setMargins(0, margin, 0, 0);
			else
				params.setMargins(0, margin, 0, margin);

			// setLayoutParams requests a new layout of the child, and it is called on every draw.
			child.setLayoutParams(params);
		}
	}

	public static void setChildren(final ArrayList children) {
		ScaledBackgroundDrawable.children = children;
	}

	/**
	 * This and the next two methods pass straight through to the wrapped drawable.
	 */
	public final int getOpacity() {
		return background.getOpacity();
	}

	public final void setAlpha(final int alpha) {
		background.setAlpha(alpha);
	}

	public final void setColorFilter(final ColorFilter colorFilter) {
		background.setColorFilter(colorFilter);
	}
}
