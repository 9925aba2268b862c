/*
 * Builds Android views from the app's model objects, appends them to a caller's LinearLayout, and
 * picks density-dependent sizes and insets. Text goes through createStyledTextView, which passes
 * the TextStyle to applyTextStyle for alignment, typeface, colour and size. Methods with add and
 * buffer parameters also put the created container into buffer when add is true, so the caller can
 * track what was added. The activity and asset manager come from DPMobileApplication's static
 * accessors, and the named Insets constants come from LayoutTheme.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SoftToken_VPN_PROD_V2.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public final class ViewFactory implements LayoutTheme
{
	/**
	 * Separator width as a percentage of the display's pixel width.
	 */
	private static int widthPercent = 85;
	/**
	 * Separator corner radius, passed to PaintDrawable in pixels.
	 */
	private static int cornerRadius = 4;

	/**
	 * Sets only the id, text and layout params; the caller adds the button to a parent.
	 */
	public static Button createButton(Context context, int id, String text, LinearLayout.LayoutParams layoutParams)
	{
		Button button = new Button(context);
		button.setId(id);
		button.setText(text);
		button.setLayoutParams(layoutParams);

		return button;
	}

	/**
	 * The copy-on-long-click listener and the context-menu registration are added only when the
	 * command has a description, so other labels stay plain text.
	 */
	public static TextView createCopyableTextView(LabeledCommand labeledCommand)
	{
		TextView copyableTv = createStyledTextView(DPMobileApplication.getActivity(), labeledCommand.getComponent().getText(),
				labeledCommand.getComponent().getValues(), null);

		if (labeledCommand.hasDescription())
		{
			DPMobileApplication.getActivity().registerForContextMenu(copyableTv);
			copyableTv.setOnLongClickListener(new ClipboardLongClickListener(labeledCommand));
		}

		return copyableTv;
	}

	/**
	 * Centres children horizontally on a transparent background padded with largePadding.
	 */
	public static LinearLayout createHorizontalLayout(Context context)
	{
		LinearLayout horizontalLayout = new LinearLayout(context);

		horizontalLayout.setLayoutParams(LayoutTheme.matchWrapParams);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setHorizontalGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		horizontalLayout.setBackgroundColor(Color.TRANSPARENT);

		Insets insets = LayoutTheme.largePadding;
		Insets.applyPadding(horizontalLayout, insets);

		return horizontalLayout;
	}

	/**
	 * The underline covers the whole text, and a null text leaves the view empty. The null check
	 * on fmt guards only the underline step, since applyTextStyle reads fmt unconditionally.
	 */
	public static TextView createStyledTextView(Context context, String text, TextStyle fmt, Insets margins)
	{
		TextView tv = new TextView(context);

		if (fmt != null && fmt.isUnderline() && text != null)
		{
			SpannableString spannedText = new SpannableString(text);
			spannedText.setSpan(new UnderlineSpan(), 0, spannedText.length(), 0);

			tv.setText(spannedText);
		}
		else if (text != null)
		{
			tv.setText(text);
		}

		applyTextStyle(tv, fmt, null);

		return tv;
	}

	/**
	 * The style must not be null, since its alignment, flags and color are read without checks.
	 */
	public static void applyTextStyle(TextView tv, TextStyle fmt, Insets margins)
	{
		int gravity = Gravity.LEFT;

		// Alignment 1 centers the text and 8 right-aligns it with 2dp of right padding; every other
		// value, 4 included, aligns left.
		if (fmt.getAlignment() != 4)
		{
			if (fmt.getAlignment() == 1)
			{
				gravity = Gravity.CENTER;
			}
			else if (fmt.getAlignment() == 8)
			{
				// This dpToPx(2) right padding is replaced when margins is non-null, because that
				// padding is set after it.
				tv.setPadding(0, 0, UiUtils.dpToPx(2), 0);
				gravity = Gravity.RIGHT;
			}
			else
			{
				gravity = Gravity.LEFT;
			}
		}
		else
		{
			gravity = Gravity.LEFT;
		}

		tv.setGravity(gravity);

		if (margins != null)
		{
			tv.setPadding(margins.getLeft(), margins.getTop(), margins.getRight(), margins.getBottom());
		}

		// The four branches pick the Typeface style that matches the bold and italic flags, built
		// from fmt.getFont().
		if (fmt.isItalic() && fmt.isBold())
		{
			tv.setTypeface(Typeface.create(fmt.getFont(), Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
		}
		else if (fmt.isItalic() && !fmt.isBold())
		{
			tv.setTypeface(Typeface.create(fmt.getFont(), Typeface.ITALIC), Typeface.ITALIC);
		}
		else if (!fmt.isItalic() && fmt.isBold())
		{
			tv.setTypeface(Typeface.create(fmt.getFont(), Typeface.BOLD), Typeface.BOLD);
		}
		else
		{
			tv.setTypeface(Typeface.create(fmt.getFont(), Typeface.NORMAL), Typeface.NORMAL);
		}

		RgbColor pColor = fmt.getColor();

		// The colour is always fully opaque; the size is in dip, so 14 becomes 28 pixels on a 2x
		// density screen.
		tv.setTextColor(Color.rgb(pColor.getRed(), pColor.getGreen(), pColor.getBlue()));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fmt.getSize());
	}

	/**
	 * Builds a vertical block with the style's label above a single-line edit field, adds the
	 * block to targetLayout and, when add is true, to buffer. The EditText itself is returned so
	 * the caller can read its value.
	 */
	public static EditText createEditField(Context context, FormField field, LinearLayout targetLayout, boolean add, ArrayList buffer)
	{
		LinearLayout editLayout = new LinearLayout(context);

		editLayout.setOrientation(LinearLayout.VERTICAL);
		editLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

		Insets.applyPadding(editLayout, LayoutTheme.smallPadding);
		editLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		DescribedInstance pf = field.getDefinition();

		TextView tv = createStyledTextView(DPMobileApplication.getActivity(), pf.getText(), pf.getValues(), null);

		Activity activityRef = DPMobileApplication.getActivity();
		int id = field.getIndex();
		String value = field.getValue();
		String hint = field.getDefinition().getDescription();
		boolean numeric = field.isNumeric();
		int maxLength = field.getMaxLength();
		boolean password = field.isPassword();
		boolean disabled = field.isReadOnly();
		boolean visiblePassword = field.isVisiblePassword();

		// ObservedEditText resets the application timeout on every text change, including the
		// setText below.
		EditText et = new ObservedEditText(activityRef);
		// Keeps the keyboard from switching to the full-screen extract editor in landscape.
		et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		et.setSingleLine();

		// An index of -1 leaves the view without an id.
		if (id != -1)
		{
			et.setId(id);
		}

		int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

		// Numeric fields get the number input class and a key listener that accepts only unsigned
		// whole digits.
		if (numeric)
		{
			inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER;
			et.setKeyListener(new DigitsKeyListener(false, false));
		}

		inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

		if (password)
		{
			if (!visiblePassword)
			{
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}

			// Masking applies to every password field, whatever visiblePassword says.
			et.setTransformationMethod(new PasswordTransformationMethod());
		}

		et.setInputType(inputType);

		if (hint != null)
		{
			et.setHint(hint);
		}

		// -1 means no limit; the filter is installed before setText, so an initial value longer
		// than maxLength is cut to that length.
		if (maxLength != -1)
		{
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}

		if (value != null)
		{
			et.setText(value);
		}

		// Read-only fields are disabled for clicks, focus and editing alike.
		if (disabled)
		{
			et.setClickable(false);
			et.setFocusable(false);
			et.setEnabled(false);
		}

		editLayout.addView(tv);
		editLayout.addView(et);

		targetLayout.addView(editLayout);

		if (add)
		{
			// The buffer receives the wrapper layout, not the EditText.
			buffer.add(editLayout);
		}

		return et;
	}

	/**
	 * Each label gets width 0 and weight 0.5 of a weight sum of 1, so the two always split the row
	 * in half whatever the length of their text.
	 */
	public static void addSplitRow(Context context, LabelPair labelPair, LinearLayout targetLayout)
	{
		LinearLayout splitLayout = new LinearLayout(context);

		splitLayout.setOrientation(LinearLayout.HORIZONTAL);
		splitLayout.setBackgroundColor(Color.TRANSPARENT);
		splitLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

		Insets.applyPadding(splitLayout, LayoutTheme.smallPadding);
		splitLayout.setWeightSum(1.0f);
		splitLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		TextView leftLabel = createStyledTextView(context, labelPair.getFirst().getText(), labelPair.getFirst().getValues(), null);
		leftLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));

		TextView rightLabel = createStyledTextView(context, labelPair.getSecond().getText(), labelPair.getSecond().getValues(), null);
		rightLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));

		splitLayout.addView(leftLabel);
		splitLayout.addView(rightLabel);

		targetLayout.addView(splitLayout);
	}

	/**
	 * Builds a vertical section: a copyable header from the group's command, then one split row
	 * per item. Each item must be a LabelPair or the cast throws.
	 */
	public static ViewGroup createSectionLayout(Context context, CommandGroup commandGroup, LinearLayout targetLayout, boolean add,
			ArrayList buffer)
	{
		LinearLayout sectionLayout = new LinearLayout(context);

		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		sectionLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

		Insets.applyPadding(sectionLayout, LayoutTheme.smallPadding);
		sectionLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		TextView sectionLabel = createCopyableTextView(commandGroup.getCommand());

		// Keeps the header's other padding and adds dpToPx(5) below it to separate it from the
		// rows.
		sectionLabel.setPadding(sectionLabel.getPaddingLeft(), sectionLabel.getPaddingTop(), sectionLabel.getPaddingRight(),
				sectionLabel.getPaddingBottom() + UiUtils.dpToPx(5));

		sectionLayout.addView(sectionLabel);

		Vector rows = commandGroup.getItems();

		for (int i = 0; i < rows.size(); i++)
		{
			LabelPair tempLabelPair = (LabelPair) rows.elementAt(i);
			addSplitRow(context, tempLabelPair, sectionLayout);
		}

		targetLayout.addView(sectionLayout);

		if (add)
		{
			buffer.add(sectionLayout);
		}

		return sectionLayout;
	}

	/**
	 * Creates one clickable OptionRow for the request's model, with vertical, horizontal and icon
	 * padding picked by screen density, and appends it to targetLayout and optionally to buffer.
	 */
	public static void addRowView(ModelRequest request, LinearLayout targetLayout, DisplayMetrics metrics, boolean addHaptic, boolean add,
			ArrayList buffer)
	{
		NamedInstance item = request.getModel();
		Activity activityRef = DPMobileApplication.getActivity();
		int action = request.getItemId();

		String iconName = item.getName();
		String text = item.getText();

		TextStyle style = item.getValues();

		Insets vPadding;
		// Densities not listed fall back to each switch's default, which in all three switches
		// equals the DENSITY_HIGH choice.
		switch (DPMobileApplication.getDensity())
		{
		case DisplayMetrics.DENSITY_LOW:
		{

			vPadding = ViewFactory.compactPadding;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM:
		{
			vPadding = mediumPadding;
			break;
		}
		case DisplayMetrics.DENSITY_TV:
		{
			vPadding = widePaddingAlt;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			vPadding = widePadding;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			vPadding = extraWidePadding;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH:
		{
			vPadding = hugePadding;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH:
		{
			vPadding = giantPadding;
			break;
		}
		default:
		{
			vPadding = widePadding;
			break;
		}
		}

		Insets hPadding;
		switch (DPMobileApplication.getDensity())
		{
		case DisplayMetrics.DENSITY_LOW:
		{
			hPadding = ViewFactory.tinyPadding;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM:
		{
			hPadding = tinyPaddingAlt;
			break;
		}
		case DisplayMetrics.DENSITY_TV:
		{
			// The TV bucket uses verticalLargeAlt for both the horizontal and the icon padding.
			hPadding = verticalLargeAlt;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			hPadding = tinyMediumPadding;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			hPadding = defaultInset;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH:
		{
			hPadding = basePadding;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH:
		{
			hPadding = basePaddingDouble;
			break;
		}
		default:
		{
			hPadding = tinyMediumPadding;
			break;
		}
		}

		Insets iconPadding;
		switch (DPMobileApplication.getDensity())
		{
		case DisplayMetrics.DENSITY_LOW:
		{
			iconPadding = ViewFactory.verticalSmall;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM:
		{
			iconPadding = verticalMedium;
			break;
		}
		case DisplayMetrics.DENSITY_TV:
		{
			iconPadding = verticalLargeAlt;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			iconPadding = ViewFactory.verticalLarge;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			iconPadding = verticalXLarge;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH:
		{
			iconPadding = verticalXXLarge;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH:
		{
			iconPadding = verticalXXXLarge;
			break;
		}
		default:
		{
			iconPadding = ViewFactory.verticalLarge;
			break;
		}
		}

		AssetManager assetManager = DPMobileApplication.getAssetManager();
		AccentColor selectedColor = request.getAccentColor();
		RgbColor borderColor = request.getItemBorderColor();

		OptionRow optionRow = new OptionRow(activityRef, action, iconName, text, style, vPadding, hPadding, iconPadding, assetManager,
				null, null, selectedColor, borderColor, metrics);

		targetLayout.addView(optionRow);

		// Clicks go to the FlowManager singleton, which must implement View.OnClickListener or
		// this cast throws.
		optionRow.setOnClickListener((View.OnClickListener) FlowManager.getInstance());

		if (addHaptic)
		{
			// A long click sends input code 20 to FlowManager.
			optionRow.setOnLongClickListener(new HapticLongClickListener());
		}

		if (add)
		{
			buffer.add(optionRow);
		}
	}

	/**
	 * Returns a builder that can't be cancelled, with a custom title showing the choice group's
	 * name at text size 20 with 10-pixel padding; the caller adds items and shows it.
	 */
	public static AlertDialog.Builder createTitledDialogBuilder(Context context, ChoiceGroup choices)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		TextView dialogTitle = new TextView(context);
		dialogTitle.setTextSize(20);
		dialogTitle.setText(choices.getName());
		dialogTitle.setPadding(10, 10, 10, 10);

		dialogBuilder.setCustomTitle(dialogTitle);
		dialogBuilder.setCancelable(false);

		return dialogBuilder;
	}

	public static void addSeparator(AccentColor color, LinearLayout targetLayout, boolean addHaptic, boolean add, ArrayList buffer)
	{
		int verticalMargin = UiUtils.dpToPx(10);

		int devicePixelWidth = ((WindowManager) DPMobileApplication.getActivity().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
		// Integer arithmetic: a 1080-pixel display gives 1080 * 85 / 100 = 918.
		int viewWidth = devicePixelWidth * widthPercent / 100;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewWidth, LayoutParams.FILL_PARENT);
		layoutParams.setMargins(0, verticalMargin, 0, verticalMargin);

		LayoutInflater inflater = LayoutInflater.from(DPMobileApplication.getActivity());
		// Inflated without a parent, so the layout params set next decide its size.
		View separator = inflater.inflate(R.layout.separator, null);
		separator.setLayoutParams(layoutParams);

		PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.getPaint().setColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
		// Color.rgb yields an opaque colour and setColor also sets the paint's alpha, so the
		// separate alpha must be applied after it.
		paintDrawable.getPaint().setAlpha(color.getAlpha());
		paintDrawable.setCornerRadius(cornerRadius);

		separator.setBackgroundDrawable(paintDrawable);
		targetLayout.addView(separator);

		if (addHaptic)
		{
			separator.setOnLongClickListener(new HapticSeparatorLongClickListener());
		}

		if (add)
		{
			buffer.add(separator);
		}
	}

	public static void showSplashScreen(Context targetActivity, ViewGroup targetLayout, String imageName) throws FlowException
	{
		try
		{
			// A null or empty image name draws nothing and throws nothing.
			if (imageName != null && !imageName.equals(""))
			{
				LayoutInflater inflater = (LayoutInflater) targetActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a non-null root, inflate attaches the layout to targetLayout and returns
				// targetLayout itself. So targetLayout must be a LinearLayout, and the background
				// colour below is set on it.
				LinearLayout splashScreen = (LinearLayout) inflater.inflate(R.layout.splash_screen, targetLayout);

				ImageView splashView = (ImageView) splashScreen.findViewById(R.id.splash_screen_image);

				AssetManager assetManager = DPMobileApplication.getAssetManager();
				InputStream splashInput = assetManager.open(imageName);

				Bitmap bmp = new BitmapDrawable(splashInput).getBitmap();
				// The stream is closed once the bitmap is decoded.
				splashInput.close();
				splashView.setImageBitmap(Bitmap.createBitmap(bmp));

				String backgroundColorText = AbstractStaticProperties.getProperty("splashscreenBackgroundColor");

				RgbColor backgroundColor = new RgbColor();
				// The hex colour text from the static properties is parsed into backgroundColor.
				ActivationConfigParser.parseHexColor(backgroundColorText, backgroundColor);

				splashScreen.setBackgroundColor(Color.rgb(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue()));
			}
		}
		catch (IOException e)
		{
			// Asset IO failures surface as a FlowException with the IOException as its cause.
			throw new FlowException("Unable to draw the splashscreen.", e);
		}
	}

	/**
	 * Pixel value used, for example, as the toast's y offset in ClipboardLongClickListener. The TV
	 * bucket and unlisted densities get 60, the same as DENSITY_HIGH.
	 */
	public static int getDensityDependentSize()
	{
		int res;

		switch (DPMobileApplication.getDensity())
		{
		case DisplayMetrics.DENSITY_LOW:
		{
			res = 20;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM:
		{
			res = 40;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			res = 60;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			res = 70;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH:
		{
			res = 80;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH:
		{
			res = 90;
			break;
		}
		default:
		{
			res = 60;
			break;
		}
		}

		return res;
	}

	/**
	 * Here the default, which also covers unlisted densities, equals the DENSITY_MEDIUM choice,
	 * unlike the row paddings in addRowView.
	 */
	public static Insets getMediumSpacing()
	{
		Insets indent;

		switch (DPMobileApplication.getDensity())
		{
		case DisplayMetrics.DENSITY_LOW:
		{
			indent = ViewFactory.noInset;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM:
		{
			indent = topHeavyInset;
			break;
		}
		case DisplayMetrics.DENSITY_TV:
		{
			indent = topHeavyInsetMedium;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			indent = topInsetLarge;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			indent = topInsetXLarge;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH:
		{
			indent = topInsetXXLarge;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH:
		{
			indent = topInsetXXXLarge;
			break;
		}
		default:
		{
			indent = topHeavyInset;
			break;
		}
		}

		return indent;
	}

	/**
	 * As in getMediumSpacing, unlisted densities share the DENSITY_MEDIUM value.
	 */
	public static Insets getSmallSpacing()
	{
		Insets indent;

		switch (DPMobileApplication.getDensity())
		{
		case DisplayMetrics.DENSITY_LOW:
		{
			indent = zeroInset;
			break;
		}
		case DisplayMetrics.DENSITY_MEDIUM:
		{
			indent = bottomInset20;
			break;
		}
		case DisplayMetrics.DENSITY_TV:
		{
			indent = bottomInset30;
			break;
		}
		case DisplayMetrics.DENSITY_HIGH:
		{
			indent = bottomInset40;
			break;
		}
		case DisplayMetrics.DENSITY_XHIGH:
		{
			indent = bottomInset50;
			break;
		}
		case DisplayMetrics.DENSITY_XXHIGH:
		{
			indent = bottomInset60;
			break;
		}
		case DisplayMetrics.DENSITY_XXXHIGH:
		{
			indent = bottomInset70;
			break;
		}
		default:
		{
			indent = bottomInset20;
			break;
		}
		}

		return indent;
	}
}
