package com.calnerio.scadaalarm.util;

import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;

import java.util.Calendar;

public class DateUtil {

    /**
     * Fixed order from Sunday to Saturday regardless of the locale's first day of the week; holds
     * the Calendar values 1 through 7.
     */
    private static final int[] DAYS_OF_THE_WEEK = {
            Calendar.SUNDAY,
            Calendar.MONDAY,
            Calendar.TUESDAY,
            Calendar.WEDNESDAY,
            Calendar.THURSDAY,
            Calendar.FRIDAY,
            Calendar.SATURDAY };

    /**
     * This returns an array of integers identifying the days of the week.
     *
     * @return array of Calendar day-of-week values from SUNDAY to SATURDAY
     */
    public static int[] getDaysOfWeek() {
        return DAYS_OF_THE_WEEK;
    }

    /**
     * This translates a day of the week denoted by an integer between SUNDAY and SATURDAY
     * into a string which is returned.  This names the day in the language specified by
     * the Android context setting.
     *
     * @param dow : Calendar day-of-week value
     * @return name of the day, or an empty string if the value is not a day of the week
     */
    public static String getDayOfWeekName(int dow) {
        // Any value outside SUNDAY..SATURDAY matches no case and returns this empty string.
        String dayName = "";

        // Translate defined integer (e.g. Calendar.SUNDAY) into day of week name
        switch (dow) {
            case Calendar.SUNDAY:
                // Names come from string resources, so Application.getContext() must be available
                // whenever this runs.
                dayName = Application.getContext().getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                dayName = Application.getContext().getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                dayName = Application.getContext().getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayName = Application.getContext().getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                dayName = Application.getContext().getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                dayName = Application.getContext().getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                dayName = Application.getContext().getString(R.string.saturday);
                break;
        }

        return dayName;
    }
}
