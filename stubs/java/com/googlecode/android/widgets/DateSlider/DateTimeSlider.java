// Stand-in for DateSlider 1.0's DateTimeSlider: the stand-in DateSlider dialog picking date and time,
// minutes in steps of MINUTEINTERVAL.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
    public static int MINUTEINTERVAL = 15;

    public DateTimeSlider(Context context, OnDateSetListener l, Calendar calendar) {
        super(context, l, calendar, new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY, Calendar.MINUTE}, MINUTEINTERVAL);
    }
}
