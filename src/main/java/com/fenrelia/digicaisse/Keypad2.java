/*
 * Numeric keypad view that keeps the typed text in a StringBuilder and posts a ValueChanged event
 * on Bus after every change. The layout is inflated into this grid, and each child key gets one of
 * two click listeners chosen by its tag. The backspace key trims one character, and every other
 * key appends its own tag text. The length is capped by maxTotalFigure, which is read from XML and
 * can also be set in code. setText and resetValue replace the text from outside and post the event
 * as well.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

public class Keypad2 extends GridLayout {

    private final StringBuilder value = new StringBuilder();
    private int maxTotalFigure;

    /**
     * init runs before the colour below, so this colour replaces the white that init sets.
     */
    public Keypad2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setAttributes(attrs);
        setBackgroundColor(Color.parseColor("#ffc9c996"));
    }

    private void init(Context context) {
        inflate(context, R.layout.keypad2, this);
        setColumnCount(4);
        setUseDefaultMargins(true);
        setBackgroundColor(Color.WHITE);


        for (int i = 0; i < getChildCount(); i++) {
            View key = getChildAt(i);
            // Every child must carry a String tag, because a null tag makes the switch throw
            // NullPointerException.
            String tag = (String) key.getTag();
            //noinspection SwitchStatementWithTooFewBranches
            switch (tag) {
                case "backspace":
                    key.setOnClickListener(deleteLastChar);
                    break;
                default:
                    key.setOnClickListener(appendFigure);
                    break;
            }
        }
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().
                obtainStyledAttributes(attrs, R.styleable.Keypad, 0, 0);

        try {
            // Defaults to Integer.MAX_VALUE, so without the attribute the length has no practical
            // limit.
            maxTotalFigure = a.getInteger(2, Integer.MAX_VALUE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Hides the key tagged "0" and turns the comma key into a 0 key, so the pad can then enter
     * whole numbers only.
     */
    public void hideComma() {
        findViewWithTag("0").setVisibility(View.GONE);
        TextView key = (TextView) findViewById(R.id.comma);
        key.setText("0");
        key.setTag("0");
        key.setOnClickListener(appendFigure);
    }

    public void setMaxTotalFigure(int maxTotalFigure) {
        this.maxTotalFigure = maxTotalFigure;
    }

    public void resetValue() {
        value.setLength(0);
        postValueChangedEvent();
    }

    private void postValueChangedEvent() {
        Bus.post(new ValueChanged(value.toString()));
    }

    public void setText(String text) {
        value.setLength(0);
        value.append(text);
        postValueChangedEvent();
    }

    public static class ValueChanged {
        public String newValue;

        public ValueChanged(String newValue) {
            this.newValue = newValue;
        }
    }

    private final OnClickListener appendFigure = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // With maxTotalFigure 4 and text "123", one more figure is accepted; once the text is
            // "1234", further presses are ignored without an event.
            if (value.length() < maxTotalFigure) {
                String figure = (String) view.getTag();
                value.append(figure);
                postValueChangedEvent();
            }
        }
    };

    private final OnClickListener deleteLastChar = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int length = value.length();
            if (length == 0) {
                return;
            }

            value.setLength(length - 1);
            postValueChangedEvent();
        }
    };

}
