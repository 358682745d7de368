// Stand-in for DateSlider 1.0's TimeSlider: the stand-in DateSlider dialog picking hour and minute.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class TimeSlider extends DateSlider {
    public TimeSlider(Context context, OnDateSetListener l, Calendar calendar) {
        super(context, l, calendar, new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE}, 1);
    }
}
