/*
 * A TableLayout that draws a rounded-corner outline behind its children, using a corner radius of
 * 4 and the given RGB colour. The fill paint has alpha 0, so only the stroke shows; Paint's
 * default stroke width of 0 draws a one-pixel hairline.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TableLayout;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

public class RoundedTableLayout extends TableLayout implements LayoutTheme {

	private final int cornerRadius;
	private Paint fillPaint;
	private Paint strokePaint;

	public RoundedTableLayout(final Context context, final int alpha, final RgbColor color) {
		super(context);
		cornerRadius = 4;
		fillPaint = new Paint();
		// Alpha 0 makes the fill pass draw nothing visible.
		fillPaint.setAlpha(0);
		fillPaint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		try {
			final RectF rectF = new RectF();
			rectF.set(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight());
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, fillPaint);
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint);
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			UiUtils.showError(e);
		}
	}

	/**
	 * Same effect as Insets.applyPadding but read through getters; subclasses such as OptionRow
	 * use this version.
	 */
	public static void applyPadding(final View view, final Insets insets) {
		view.setPadding(insets.getLeft(), insets.getTop(), insets.getRight(), insets.getBottom());
	}
}
