/*
 * Numeric keypad view that builds a decimal string in value and posts the whole string as a
 * ValueChanged event on the Bus after each change. Keys are routed by tag: "," adds the comma,
 * "backspace" deletes, and any other tag is appended as a digit. hasUsedComma and
 * numFigureAfterComma track the typed comma and decimals, limited by maxFigureAfterComma and
 * maxTotalFigure from XML attributes.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

public class Keypad extends GridLayout {

    private final StringBuilder value = new StringBuilder();

    /**
     * With clearOnFirst, the first digit press discards the preset text instead of extending it;
     * comma and backspace presses do not use it up.
     */
    private boolean firstTouch = true;

    private boolean hasUsedComma;
    private int numFigureAfterComma;
    private int maxFigureAfterComma;
    private int maxTotalFigure;

    private boolean clearOnFirst;

    public Keypad(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setAttributes(attrs);
    }

    private void init(Context context) {
        inflate(context, R.layout.keypad, this);

        setColumnCount(3);
        setUseDefaultMargins(true);
        setBackgroundColor(Color.WHITE);

        // Every child needs a String tag, because a null tag makes the switch throw
        // NullPointerException.
        for(int i = 0; i < getChildCount(); i++) {
            View key = getChildAt(i);
            String tag = (String) key.getTag();

            switch(tag)	{
                case ",":
                    key.setOnClickListener(addComma);
                    break;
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
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Keypad, 0, 0);

        try {
            String maxDecimalsString = a.getString(0);
            // The decimal limit is the number of characters after the first '.' in attribute 0:
            // "0.00" gives 4 - 1 - 1 = 2, "10" gives 0, and no attribute gives 2.
            maxFigureAfterComma = maxDecimalsString != null ? (maxDecimalsString.indexOf('.') < 0 ? 0 : maxDecimalsString.length() - maxDecimalsString.indexOf('.') - 1) : 2;

            boolean removeComma = a.getBoolean(1, false);
            if(removeComma)
                hideComma();

            // Attributes are read by position in the Keypad styleable; with no limit set,
            // Integer.MAX_VALUE allows any length.
            maxTotalFigure = a.getInteger(2, Integer.MAX_VALUE);
        } finally {
            a.recycle();
        }
    }

    public void hideComma() {
        // The comma key becomes a second 0 key and the original 0 key is hidden.
        findViewWithTag("0").setVisibility(GONE);

        TextView commaKey = (TextView) findViewById(R.id.comma);
        commaKey.setText("0");
        commaKey.setTag("0");
        commaKey.setOnClickListener(appendFigure);
    }

    public void showComma() {
        findViewWithTag("0").setVisibility(VISIBLE);

        TextView commaKey = (TextView) findViewById(R.id.comma);
        commaKey.setText(",");
        commaKey.setTag(",");
        commaKey.setOnClickListener(addComma);
    }

    public void setMaxTotalFigure(int maxTotalFigure) {
        this.maxTotalFigure = maxTotalFigure;
    }

    public void resetValue() {
        value.setLength(0);
        hasUsedComma = false;
        numFigureAfterComma = 0;

        postValueChangedEvent();
    }

    private void postValueChangedEvent() {
        Bus.post(new ValueChanged(value.toString()));
    }

    private final OnClickListener appendFigure = new OnClickListener() {

        @Override
        public void onClick(View view) {

            if(clearOnFirst && firstTouch) {
                value.setLength(0);
                hasUsedComma = false;
                numFigureAfterComma = 0;
                firstTouch = false;
            }

            // The limit counts characters, including the comma and any leading "0,", so with a
            // limit of 3, "1,2" accepts no more digits.
            if(value.length() >= maxTotalFigure)
                return;

            if(hasUsedComma) {
                // Once the decimal count reaches its limit, further digits are ignored; a limit of
                // 0 rejects every digit after the comma.
                if(numFigureAfterComma == maxFigureAfterComma)
                    return;
                else
                    numFigureAfterComma++;
            }

            String figure = (String) view.getTag();
            value.append(figure);

            postValueChangedEvent();
        }
    };


    private final OnClickListener addComma = new OnClickListener() {
        @Override
        public void onClick(View view) {

            if(!hasUsedComma) {
                hasUsedComma = true;

                // A comma typed first becomes "0,", e.g. comma then 5 gives "0,5".
                if(value.length() != 0)
                    value.append(",");
                else
                    value.append("0,");

                postValueChangedEvent();
            }
        }
    };


    private final OnClickListener deleteLastChar = new OnClickListener() {
        @Override
        public void onClick(View v) {

            int length = value.length();
            if(length != 0) {
                // Deleting the comma allows a new one, and deleting a decimal lowers the count:
                // "3,25" backspaced gives "3,2", then "3,", then "3" with no comma used.
                if(hasUsedComma) {

                    if(value.charAt(length - 1) == ',')
                        hasUsedComma = false;
                    else
                        numFigureAfterComma--;
                }

                value.setLength(length - 1);
                postValueChangedEvent();
            }
        }
    };

    public void invertBackspace() {
        // Swaps the two keys: the key with the comma id becomes backspace and the key with the
        // backspace id becomes the comma.
        TextView commaKey = (TextView) findViewById(R.id.comma);
        commaKey.setText("<");
        commaKey.setTag("backspace");
        commaKey.setOnClickListener(deleteLastChar);

        TextView backspaceKey = (TextView) findViewById(R.id.backspace);
        backspaceKey.setText(",");
        backspaceKey.setTag(",");
        backspaceKey.setOnClickListener(addComma);
    }

    public static class ValueChanged {
        public String newValue;

        public ValueChanged(String value) {
            this.newValue = value;
        }
    }

    /**
     * Replaces the text but leaves hasUsedComma and numFigureAfterComma as they were, so later
     * comma and decimal checks use the earlier values.
     */
    public void setText(String text) {
        value.setLength(0);
        value.append(text);
        postValueChangedEvent();
    }

    public void clearOnFirst() {
        clearOnFirst = true;
    }
}
