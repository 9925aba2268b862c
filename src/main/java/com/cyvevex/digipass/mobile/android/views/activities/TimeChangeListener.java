package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.CalendarDatePicker;

/**
 * Keeps the pending calendar (GMT) in step with the time picker, so a rebuilt time-sync screen
 * shows the time entered so far.
 */
final class TimeChangeListener implements TimePicker.OnTimeChangedListener {

   /**
    * The activity is not kept. The pending state lives in CalendarDatePicker.
    */
   TimeChangeListener(final DigipassActivity activity) {
   }

   @Override public final void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
      // On the first change, start from a cleared GMT calendar so that no field of the current
      // time is carried over.
      if (CalendarDatePicker.getPendingCalendar() == null) {
         CalendarDatePicker.setPendingCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
         CalendarDatePicker.getPendingCalendar().clear(); // the typed minute, at zero seconds and milliseconds
      }
      // The date comes from the date picker, so a time change keeps the chosen date. hourOfDay is
      // 0 to 23.
      CalendarDatePicker.getPendingCalendar().set(CalendarDatePicker.getDatePicker().getYear(),
            CalendarDatePicker.getDatePicker().getMonth(), CalendarDatePicker.getDatePicker().getDayOfMonth(),
            hourOfDay, minute);
   }
}
