/*
 * Builds a tappable, bordered row with an optional asset image in a fixed first column and styled
 * text in a stretchable second column. The background is a state list that shows the accent colour
 * when the row is focused but not pressed or when it is pressed, and stays transparent otherwise.
 * With no image name, vertical padding is tripled on a copy of the given padding, so a shared
 * LayoutTheme constant is not changed. The image is scaled to a square whose side comes from
 * screen height and orientation, clamped to between 30 and 96 pixels.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import java.io.IOException;
import java.io.InputStream;

public final class OptionRow extends RoundedTableLayout {

	/**
	 * Margin in dp subtracted from each image slot before the image is sized.
	 */
	private static int iconMargin = 8;
	private int imageSize;
	/**
	 * The side actually used for the image bitmap, always between 30 and 96.
	 */
	private int clampedImageSize;

	public OptionRow(final Context context, final int id, final String imageName, final String text, final TextStyle textStyle,
					 final Insets marginInset, Insets paddingInset, final Insets imagePadding, final AssetManager assetManager,
					 final String subtext, final TextStyle subtextStyle, final AccentColor accentColor, final RgbColor borderColor, final DisplayMetrics displayMetrics) {
		// The border colour is drawn by RoundedTableLayout around the whole row.
		super(context, 4, borderColor);
		setId(id);
		setGravity(Gravity.CENTER_VERTICAL);
		if (ActivationHelper.isNullOrEmpty(imageName)) {
			try {
				// Example: padding of 8, 6, 8, 6 becomes 8, 18, 8, 18 for a text-only row.
				final Insets clonedInset = paddingInset.copy();
				clonedInset.setTop(clonedInset.getTop() * 3);
				clonedInset.setBottom(clonedInset.getBottom() * 3);
				paddingInset = clonedInset;
			} catch (CloneNotSupportedException ignored) {}
		}

		applyPadding(this, paddingInset);
		final int alpha = accentColor.getAlpha();
		final int blue = accentColor.getBlue();
		final int green = accentColor.getGreen();
		final int red = accentColor.getRed();
		final ColorDrawable unfocusedDrawable = new ColorDrawable(transparentColor);
		final ColorDrawable focusedDrawable = new ColorDrawable(Color.argb(alpha, red, green, blue));
		final ColorDrawable pressedDrawable = new ColorDrawable(Color.argb(alpha, red, green, blue));
		final StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the empty state set has to come
		// last as the fallback.
		stateListDrawable.addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed}, focusedDrawable);
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		stateListDrawable.addState(new int[0], unfocusedDrawable);
		setBackgroundDrawable(stateListDrawable);
		setFocusable(true);
		setClickable(true);
		setSelected(true);
		// Touch does not give focus, so the focused colour appears only with non-touch navigation.
		setFocusableInTouchMode(false);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(marginInset.getLeft(), marginInset.getTop(), marginInset.getRight(), marginInset.getBottom());
		setLayoutParams(params);
		final TableRow tableRow = new TableRow(context);
		tableRow.setGravity(Gravity.CENTER_VERTICAL);
		tableRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Column 0 keeps the image at its own width, and column 1 takes the remaining space.
		setColumnStretchable(0, false);
		setColumnStretchable(1, true);
		LinearLayout imageLayout = null;
		if (!ActivationHelper.isNullOrEmpty(imageName)) {
			imageLayout = new LinearLayout(context);
			final ImageView imageView = new ImageView(context);
			try {
				// On an IOException the image layout stays empty but is still added to the row as
				// an empty first column.
				final InputStream inputStream = assetManager.open("images/" + imageName);
				final BitmapDrawable bitmapDrawable = new BitmapDrawable(inputStream);
				inputStream.close();
				imageSize = 0;
				boolean clamped = false;
				// The screen height minus 35 dp is split into 4 slots in landscape or 6 in
				// portrait; for example, with a 320-pixel height and dpToPx returning its input,
				// (320 - 35) / 6 - 8 = 39.
				imageSize = (displayMetrics.heightPixels - UiUtils.dpToPx(35))
						/ (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 6)
						- UiUtils.dpToPx(iconMargin);
				clampedImageSize = imageSize;
				if (clampedImageSize < 30) {
					clampedImageSize = 30;
					clamped = true;
				} else if (clampedImageSize > 96) {
					clampedImageSize = 96;
				}

				// imageSize follows the clamp only upward; when the side is capped at 96, it keeps
				// the larger raw value.
				if (clamped)
					imageSize = clampedImageSize;

				// Passing true makes the scaling filter the bitmap instead of sampling the nearest
				// pixel.
				imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), clampedImageSize, clampedImageSize, true));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageLayout.addView(imageView);
				applyPadding(imageLayout, imagePadding);
			} catch (IOException ignored) {}
		}

		final LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		TextView buttonTextView = null;
		// Callers must pass a textStyle, because the view built here is used without a check just
		// below.
		if (textStyle != null)
			buttonTextView = ViewFactory.createStyledTextView(context, text, textStyle, null);

		buttonTextView.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textLayout.addView(buttonTextView);
		if (imageLayout != null)
			tableRow.addView(imageLayout);

		// The weight of 1 lets the text column fill the row width left after the image.
		tableRow.addView(textLayout, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
		addView(tableRow);
	}
}
