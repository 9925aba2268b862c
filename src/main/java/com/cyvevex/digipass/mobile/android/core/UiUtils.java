/*
 * Static UI helpers: turning a throwable into a dialog message, posting an error dialog, building
 * a scrollable screen with a scaled logo background or a plain color, loading asset images and
 * converting dp to pixels. showError, createScreenLayout, loadImage and dpToPx read state from
 * DPMobileApplication, so the activity, asset manager and density must be set first. Layout
 * parameters and padding come from the LayoutTheme constants.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

import unnamed.FlowException;
import unnamed.Insets;
import unnamed.LayoutTheme;
import unnamed.RgbColor;
import unnamed.ScaledBackgroundDrawable;

public class UiUtils implements LayoutTheme {

    public static void initialize() {
    }

    /**
     * Walks the cause chain from the outermost throwable: a FlowException adds its message, any
     * other throwable adds its class name plus its message when non-empty. Only the first part
     * reaches the result, but each cause is still visited. Example: FlowException("Login failed")
     * caused by IOException("timeout") returns "Login failed" and prints both stack traces.
     */
    public static String describeError(Throwable throwable) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer part;

        // only the message of the outermost throwable is kept
        boolean inProgress = true;
        do {
            part = new StringBuffer();

            // Runs once per throwable, so the log gets one stack trace per level of the chain.
            throwable.printStackTrace();

            if (throwable instanceof FlowException) {
                final FlowException flowException = (FlowException) throwable;
                part.append(flowException.getMessage());

                throwable = flowException.getCause();
            }
            else {
                part.append("An unexpected error occurred: ");
                part.append(throwable.getClass().getName());

                if (!TextUtils.isEmpty(throwable.getMessage())) {
                    part.append(" - ").append(throwable.getMessage());
                }
                throwable = throwable.getCause();
            }

            if (inProgress) {
                if (!inProgress) {
                    buffer.append("\n\n");
                }
                buffer.append(part.toString());
            }

            inProgress = false;
        } while (throwable != null);

        return buffer.toString();
    }

    /**
     * Needs setActivity to have run; the dialog itself is built inside ErrorDialogTask on the UI
     * thread.
     */
    public static void showError(Throwable throwable) {
        final Activity activity = DPMobileApplication.getActivity();
        activity.runOnUiThread(new ErrorDialogTask(throwable));
    }

    /**
     * Builds the view tree into app and returns the column callers fill. With a logo, app gets a
     * root layout holding the background layout with the scaled logo, the scroll view and the
     * column; with only a color, app gets the colored scroll view holding the column; with
     * neither, nothing is added and the detached layout made first is returned. Example: logo set,
     * position "logo", centerContent and fillScreen true give a colored root and a FILL_VERTICAL
     * column.
     */
    public static LinearLayout createScreenLayout(ViewGroup app,
                                                  String logoImg, RgbColor bgColor, String position, boolean centerContent,
                                                  boolean fillScreen) throws FlowException {
        final Activity activity = DPMobileApplication.getActivity();

        final ScrollView scrollView = new ScrollView(activity);
        if (fillScreen) {
            scrollView.setLayoutParams(fillParams);
        }

        LinearLayout mobileLayout = new LinearLayout(activity);

        mobileLayout.setOrientation(LinearLayout.VERTICAL);
        mobileLayout.setLayoutParams(fillParams);

        if (logoImg != null) {
            final BitmapDrawable bg = loadImage(logoImg);

            final LinearLayout bgLayout = new LinearLayout(activity);
            bgLayout.setOrientation(LinearLayout.VERTICAL);
            bgLayout.setLayoutParams(fillParams);
            if (centerContent) {
                bgLayout.setGravity(Gravity.CENTER_VERTICAL);
                if (fillScreen) {
                    bgLayout.setGravity(Gravity.FILL_VERTICAL);
                }
            }


            final LinearLayout rootLayout = new LinearLayout(activity);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setLayoutParams(fillParams);

            final ScaledBackgroundDrawable d = new ScaledBackgroundDrawable(bgLayout, bg, position);

            // bgColor must be non-null when position is "logo", since its channels are read here.
            if ("logo".equals(position)) {
                rootLayout.setBackgroundColor(Color.rgb(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()));
            }

            bgLayout.setBackgroundDrawable(d);

            scrollView.setBackgroundColor(Color.TRANSPARENT);
            scrollView.setScrollbarFadingEnabled(true);
            bgLayout.addView(scrollView);

            rootLayout.addView(bgLayout);

            // Replaces the layout made above, so the returned column is the one inside the scroll
            // view.
            mobileLayout = createColumnLayout(activity);
            mobileLayout.setBackgroundColor(Color.TRANSPARENT);
            scrollView.addView(mobileLayout);

            app.addView(rootLayout);
        }
        else if (bgColor != null) {
            scrollView.setBackgroundColor(Color.rgb(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()));

            scrollView.setScrollbarFadingEnabled(false);

            mobileLayout = createColumnLayout(activity);
            scrollView.addView(mobileLayout);

            applyBackgroundColor(bgColor, mobileLayout);

            app.addView(scrollView);
        }

        // setGravity replaces the earlier value, so with fillScreen the final gravity is
        // FILL_VERTICAL.
        if (centerContent) {
            mobileLayout.setGravity(Gravity.CENTER_VERTICAL);
            if (fillScreen) {
                mobileLayout.setGravity(Gravity.FILL_VERTICAL);
            }
        }

        return mobileLayout;
    }

    public static void applyBackgroundColor(RgbColor bgColor, ViewGroup mobileLayout) {
        mobileLayout.setBackgroundColor(Color.rgb(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()));
    }

    private static LinearLayout createColumnLayout(Context activity) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Insets.applyPadding(layout, smallPadding);
        layout.setLayoutParams(matchWrapParams);

        // Overrides the FILL_HORIZONTAL set above: children end up centered horizontally and
        // stacked from the top.
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        return layout;
    }

    /**
     * Load an image from the images directory of the application assets
     *
     * @param name The name of the image file to get
     * @return A BitmapDrawable of the image
     */
    public static BitmapDrawable loadImage(String name) throws FlowException {
        // Closed in finally once the drawable is built; a close failure throws FlowException,
        // which replaces the return value.
        InputStream input = null;
        try {
            input = DPMobileApplication.getAssetManager().open("images/" + name);
            return new BitmapDrawable(input);
        }
        catch (IOException e) {
            throw new FlowException("The application was unable to get the image file: "
                    + name, e);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    throw new FlowException("Unable to finalize the image reading process.", e);
                }
            }
        }
    }

    /**
     * Scales by density/160 (a dp is one pixel at 160 dpi), rounding half up. Example: density 240
     * and dp 10 give 10*1.5+0.5 = 15.5, which becomes 15. Before updateDensity runs, density -1
     * gives 0 for 10 dp.
     */
    public static int dpToPx(int dp) {
        // Read on each call, so results follow the latest updateDensity.
        int density = DPMobileApplication.getDensity();
        double scale = density / (double) DisplayMetrics.DENSITY_DEFAULT;
        int p = (int)(dp *scale + 0.5);
        return p;
    }
}
