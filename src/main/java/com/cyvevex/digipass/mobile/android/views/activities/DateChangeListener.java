package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.CalendarDatePicker;

/**
 * Keeps the pending calendar (GMT) in step with the date picker, so a rebuilt time-sync screen
 * shows the date entered so far.
 */
final class DateChangeListener implements DatePicker.OnDateChangedListener {

   /**
    * The activity is not kept. The pending state lives in CalendarDatePicker.
    */
   DateChangeListener(final DigipassActivity activity) {
   }

   @Override public final void onDateChanged(final DatePicker view, final int year, final int month, final int day) {
      // On the first change, start from a cleared GMT calendar so that no field of the current
      // time is carried over.
      if (CalendarDatePicker.getPendingCalendar() == null) {
         CalendarDatePicker.setPendingCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
         CalendarDatePicker.getPendingCalendar().clear(); // the typed minute, at zero seconds and milliseconds
      }
      // Hour and minute come from the time picker, so a date change keeps the typed time. The
      // month is 0-based in both DatePicker and Calendar.
      CalendarDatePicker.getPendingCalendar().set(year, month, day,
            CalendarDatePicker.getTimePicker().getCurrentHour().intValue(),
            CalendarDatePicker.getTimePicker().getCurrentMinute().intValue());
   }
}
