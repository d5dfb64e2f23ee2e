// Stand-in for PersianDatePicker (ir.smartlab.persiandatepicker), which no registry serves here:
// a row of three NumberPickers (day, month by its Persian name, year) that shows a date in the
// Persian (Jalali) calendar. setDisplayDate converts a java.util.Date to Jalali,
// getDisplayPersianDate returns the date the pickers show; the day picker follows the length of
// the chosen month and year.
package ir.smartlab.persiandatepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

import java.util.Date;

public class PersianDatePicker extends LinearLayout {

    private static final String[] MONTH_NAMES = {
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;

    public PersianDatePicker(Context context) {
        this(context, null);
    }

    public PersianDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        dayPicker = new NumberPicker(context);
        monthPicker = new NumberPicker(context);
        yearPicker = new NumberPicker(context);
        int thisYear = new PersianCalendar(new Date()).getPersianYear();
        yearPicker.setMinValue(thisYear - 100);
        yearPicker.setMaxValue(thisYear + 10);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(MONTH_NAMES);
        dayPicker.setMinValue(1);
        NumberPicker.OnValueChangeListener lengthFollower = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fitDays();
            }
        };
        monthPicker.setOnValueChangedListener(lengthFollower);
        yearPicker.setOnValueChangedListener(lengthFollower);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(dayPicker, params);
        addView(monthPicker, new LayoutParams(params));
        addView(yearPicker, new LayoutParams(params));
        setDisplayDate(new Date());
    }

    public void setDisplayDate(Date date) {
        PersianCalendar persian = new PersianCalendar(date);
        if (persian.getPersianYear() < yearPicker.getMinValue()) {
            yearPicker.setMinValue(persian.getPersianYear());
        }
        if (persian.getPersianYear() > yearPicker.getMaxValue()) {
            yearPicker.setMaxValue(persian.getPersianYear());
        }
        yearPicker.setValue(persian.getPersianYear());
        monthPicker.setValue(persian.getPersianMonth());
        fitDays();
        dayPicker.setValue(persian.getPersianDay());
    }

    public PersianCalendar getDisplayPersianDate() {
        return new PersianCalendar(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
    }

    private void fitDays() {
        dayPicker.setMaxValue(PersianCalendar.monthLength(yearPicker.getValue(), monthPicker.getValue()));
    }
}
