/*
 * A three-part date bar: a "previous day" arrow, the current date label and a "next day" arrow,
 * all taken by position from the inflated layout. The arrows shift the shared MutableDateTime by
 * their tag value, and tapping the label opens a date picker limited to the present and past.
 * After each change the label is refreshed and a DateChangedEvent with an immutable copy of the
 * date is posted on Bus. Attributes from the layout set the text colour and size of all three
 * views.
 */
package com.fenrelia.digicaisse;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateSelector extends LinearLayout {
    /**
     * Event posted on Bus after every date change; its DateTime is a copy, unaffected by later
     * edits to the selector's date.
     */
    public static class DateChangedEvent {
        public final DateTime time;
        public DateChangedEvent(DateTime time) {
            this.time = time;
        }
    }
    
    /**
     * Formats as two-digit day, full French month name and four-digit year, in the Paris time
     * zone, for dates other than today and yesterday.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd MMMM yyyy")
            .withLocale(Locale.FRANCE)
            .withZone(DateTimeZone.forID("Europe/Paris"));

    private TextView btnDateBefore;
    private TextView txtCurrentDate;
    private TextView btnDateAfter;

    // ===========================================================
    // Constructors
    // ===========================================================

    public DateSelector(Context context) {
        super(context);

        init(context);
    }

    public DateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
        setAttributes(context, attrs);
    }

    // ===========================================================
    // Init
    // ===========================================================

    private void init(Context context) {
        inflate(context, R.layout.date_selector, this);

        // Children are found by index, so the layout must keep the order previous arrow, label,
        // next arrow; each arrow's tag is its day offset.
        btnDateBefore = (TextView) getChildAt(0);
        btnDateBefore.setTag(-1);
        btnDateBefore.setOnClickListener(offsetDateByOneDay);

        txtCurrentDate = (TextView) getChildAt(1);
        txtCurrentDate.setOnClickListener(showDatePicker);

        btnDateAfter = (TextView) getChildAt(2);
        btnDateAfter.setTag(1);
        btnDateAfter.setOnClickListener(offsetDateByOneDay);

        // Starts at midnight today in the default zone, so comparisons and day steps work on whole
        // days.
        time = new MutableDateTime();
        time.setTime(0, 0, 0, 0);
    }

    private void setAttributes(Context context, AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DateSelector,
                0, 0);

        try {
            // styleable indices: 0 = text color, 1 = text size
            int textColor = a.getInt(0, 0xFFFFFFFF);

            btnDateBefore.setTextColor(textColor);
            txtCurrentDate.setTextColor(textColor);
            btnDateAfter.setTextColor(textColor);

            // The default of 28dp is converted to pixels, and sizes are applied in pixels so
            // getDimension's result is not scaled again.
            float textSize = a.getDimension(1,
                    Utils.dpToPx(context, 28f));

            btnDateBefore.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txtCurrentDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            btnDateAfter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        finally {
            a.recycle();
        }
    }

    // ===========================================================
    // Inner
    // ===========================================================

    private MutableDateTime time;

    private void updateCurrentDate() {
        DateTime today = new DateTime();
        // Compares year and day of year rather than instants, so any time of day on the same
        // calendar date counts as today.
        boolean isToday = time.getYear() == today.getYear() && time.getDayOfYear() == today.getDayOfYear();

        if (isToday) {
            txtCurrentDate.setText("Aujourd'hui");
            // Hiding the next arrow on today keeps the arrows from moving into the future;
            // INVISIBLE keeps its space so the label does not move.
            btnDateAfter.setVisibility(INVISIBLE);
        } else {
            DateTime yesterday = today.plusDays(-1);
            boolean isYesterday = time.getYear() == yesterday.getYear() && time.getDayOfYear() == yesterday.getDayOfYear();

            if (isYesterday) {
                txtCurrentDate.setText("Hier");
            } else {
                txtCurrentDate.setText(dateFormatter.print(time));
            }

            btnDateAfter.setVisibility(VISIBLE);
        }
    }

    // ===========================================================
    // Listeners
    // ===========================================================

    private final View.OnClickListener offsetDateByOneDay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was stored as an Integer in init and is unboxed here to -1 or +1.
            int offsetDay = (int) v.getTag();

            // addDays handles month and year boundaries, so going back from the first of a month
            // lands on the last day of the previous month.
            time.addDays(offsetDay);

            updateCurrentDate();

            // toDateTime makes an immutable snapshot, so later steps do not change dates already
            // delivered to subscribers.
            Bus.post(new DateChangedEvent(time.toDateTime()));
        }
    };

    private final View.OnClickListener showDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    getContext(),
                    onDatePicked,
                    time.getYear(),
                    time.getMonthOfYear() - 1,
                    time.getDayOfMonth());

            DatePicker datePicker = datePickerDialog.getDatePicker();
            // The picker cannot go past the current moment, matching the hidden next arrow on
            // today.
            datePicker.setMaxDate(new DateTime().getMillis());
            datePicker.setCalendarViewShown(true);

            datePickerDialog.show();
        }
    };

    private DatePickerDialog.OnDateSetListener onDatePicked = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (view.isShown()) { // only react while the picker is on screen
                // setDate changes only the date, so the time stays at midnight.
                time.setDate(year, monthOfYear + 1, dayOfMonth);
                updateCurrentDate();

                Bus.post(new DateChangedEvent(time.toDateTime()));
            }
        }
    };
}
