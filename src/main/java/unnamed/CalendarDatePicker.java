/*
 * Builds a labelled date picker and a 24-hour time picker inside a caller's layout, and reads the
 * chosen moment back as epoch milliseconds. createPicker seeds both pickers, adds them to the
 * layout and keeps them in static fields through the private constructor. getSelectedMillis reads
 * those statics, so createPicker must run first, and each later createPicker replaces what it
 * reads. A pending calendar, set and cleared from outside, receives the picked fields in place of
 * a fresh GMT calendar.
 */
package unnamed;

import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.UiUtils;

import java.util.Calendar;
import java.util.TimeZone;

public final class CalendarDatePicker extends FrameLayout implements LayoutTheme {

	/**
	 * These statics are shared by every instance, so only the most recently created pickers are
	 * read.
	 */
	private static TimePicker timePicker;
	private static DatePicker datePicker;
	private static Calendar calendar;
	private static Calendar pendingCalendar;

	private CalendarDatePicker(final DatePicker datePicker, final TimePicker timePicker) {
		super(DPMobileApplication.getActivity());
		CalendarDatePicker.datePicker = datePicker;
		CalendarDatePicker.timePicker = timePicker;
	}

	/**
	 * Copies year, zero-based month, day, hour and minute from the pickers into a calendar and
	 * returns its instant, so the result depends on that calendar's time zone.
	 */
	public static long getSelectedMillis() {
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		final long millis;
		if (pendingCalendar != null) {
			// The pending calendar is changed in place, so its holder sees the new fields; its own
			// time zone and seconds stay as they were.
			pendingCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour().intValue(), timePicker.getCurrentMinute().intValue());
			millis = pendingCalendar.getTimeInMillis();
		} else {
			// set leaves seconds and milliseconds untouched, so these keep the values of the
			// current clock read by getInstance.
			calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour().intValue(), timePicker.getCurrentMinute().intValue());
			millis = calendar.getTimeInMillis();
		}

		return millis;
	}

	/**
	 * Adds a label, then the date picker, then the time picker to the given layout, in that order.
	 */
	public static CalendarDatePicker createPicker(final TimedCommand timedCommand, final Calendar calendar, final LinearLayout layout) {
		final TextView label = ViewFactory.createStyledTextView(DPMobileApplication.getActivity(), timedCommand.getComponent().getText(), timedCommand.getComponent().getValues(), null);
		label.setPadding(0, UiUtils.dpToPx(8), 0, UiUtils.dpToPx(8));
		layout.addView(label);

		final DatePicker datePicker = new DatePicker(DPMobileApplication.getActivity());
		final TimePicker timePicker = new TimePicker(DPMobileApplication.getActivity());
		Calendar activeCalendar;
		// A non-null argument sets the pickers.
		if (calendar != null)
			activeCalendar = calendar;
		else {
			// With no calendar given, the command's duration is read as GMT epoch milliseconds;
			// for example 86400000 shows 2 January 1970, 00:00.
			activeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			activeCalendar.setTimeInMillis(timedCommand.getDuration());
		}

		// No change listener is set, so picker edits are only seen when getSelectedMillis polls
		// them.
		datePicker.init(activeCalendar.get(Calendar.YEAR), activeCalendar.get(Calendar.MONTH), activeCalendar.get(Calendar.DAY_OF_MONTH), null);
		datePicker.setPadding(ViewFactory.getMediumSpacing().getLeft(), ViewFactory.getMediumSpacing().getTop(), ViewFactory.getMediumSpacing().getRight(), ViewFactory.getMediumSpacing().getBottom());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(activeCalendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(activeCalendar.get(Calendar.MINUTE));
		timePicker.setPadding(ViewFactory.getSmallSpacing().getLeft(), ViewFactory.getSmallSpacing().getTop(), ViewFactory.getSmallSpacing().getRight(), ViewFactory.getSmallSpacing().getBottom());
		// The returned view holds no children; the pickers live in the caller's layout.
		final CalendarDatePicker calendarDatePicker = new CalendarDatePicker(datePicker, timePicker);
		layout.addView(datePicker);
		layout.addView(timePicker);
		return calendarDatePicker;
	}

	public static void clearPendingCalendar() {
		pendingCalendar = null;
	}

	public static DatePicker getDatePicker() {
		return datePicker;
	}

	public static TimePicker getTimePicker() {
		return timePicker;
	}

	public static Calendar getPendingCalendar() {
		return pendingCalendar;
	}

	public static void setPendingCalendar(final Calendar calendar) {
		pendingCalendar = calendar;
	}
}
