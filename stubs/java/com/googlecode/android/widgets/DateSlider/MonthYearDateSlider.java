// Stand-in for DateSlider 1.0's MonthYearDateSlider: the stand-in DateSlider dialog picking year and month.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class MonthYearDateSlider extends DateSlider {
    public MonthYearDateSlider(Context context, OnDateSetListener l, Calendar calendar) {
        super(context, l, calendar, new int[] {Calendar.YEAR, Calendar.MONTH}, 1);
    }
}
