// Stand-in for DateSlider 1.0's AlternativeDateSlider: the stand-in DateSlider dialog picking year, month and day.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider {
    public AlternativeDateSlider(Context context, OnDateSetListener l, Calendar calendar) {
        super(context, l, calendar, DATE, 1);
    }
}
