// Stand-in for DateSlider 1.0's DateSlider dialog: one row per field (minus, value, plus) instead of
// sliders; "设置" hands the chosen Calendar to the listener and closes, "取消" just closes.
// The subclasses only choose the fields.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cybetia.card.R;

import java.util.Calendar;

public class DateSlider extends Dialog {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    static final int[] DATE = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};

    private final OnDateSetListener listener;
    private final Calendar time;
    private final int[] fields;
    private final int minuteStep;
    private TextView title;
    private TextView[] values;

    DateSlider(Context context, OnDateSetListener listener, Calendar initialTime, int[] fields, int minuteStep) {
        super(context);
        this.listener = listener;
        this.time = (Calendar) (initialTime != null ? initialTime : Calendar.getInstance()).clone();
        this.fields = fields;
        this.minuteStep = minuteStep;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dateslider);
        title = (TextView) findViewById(R.id.dateSliderTitleText);
        ViewGroup main = (ViewGroup) findViewById(R.id.dateSliderMainLayout);
        values = new TextView[fields.length];
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < fields.length; i++) {
            final int field = fields[i];
            final int step = field == Calendar.MINUTE ? minuteStep : 1;
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.scroller, main, false);
            row.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    time.add(field, -step);
                    showValue(time);
                }
            });
            row.getChildAt(2).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    time.add(field, step);
                    showValue(time);
                }
            });
            values[i] = (TextView) row.getChildAt(1);
            main.addView(row);
        }
        findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onDateSet(DateSlider.this, (Calendar) time.clone());
                dismiss();
            }
        });
        findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        showValue(time);
    }

    private void showValue(Calendar c) {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            String v;
            switch (fields[i]) {
                case Calendar.YEAR: v = String.format("%tY", c); t.append(v).append("年"); break;
                case Calendar.MONTH: v = String.format("%tm", c); t.append(v).append("月"); break;
                case Calendar.DAY_OF_MONTH: v = String.format("%td", c); t.append(v).append("日 "); break;
                case Calendar.HOUR_OF_DAY: v = String.format("%tH", c); t.append(v).append(":"); break;
                default: v = String.format("%tM", c); t.append(v); break;
            }
            values[i].setText(v);
        }
        title.setText(t.toString().trim());
    }
}
