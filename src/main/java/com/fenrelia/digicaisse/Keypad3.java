/*
 * Amount keypad that builds a decimal string with a comma, at most six characters long with no
 * more than two figures after the comma. It posts ValueChanged on Bus after each edit. Keys inside
 * gridButtons are wired by their tag, and the multiply and OK buttons post Multiply or OK events
 * and then clear the entry. The editing keys work only between activate() and deactivate(), and
 * activate() also clears the entry. hasUsedComma and numFigureAfterComma mirror the text and must
 * change together with it.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

public class Keypad3 extends LinearLayout {

    private final StringBuilder value = new StringBuilder();
    /**
     * Gates the figure, comma and backspace keys; the multiply and OK buttons ignore it.
     */
    private boolean active;
    private int numFigureAfterComma;
    private boolean hasUsedComma;
    /**
     * Set only if the grid holds a key tagged ","; showComma and hideComma depend on it.
     */
    private View commaView;

    public Keypad3(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.keypad3, this);

        setBackgroundColor(Color.WHITE);

        GridLayout gridButtons = (GridLayout) findViewById(R.id.gridButtons);
        for (int i = 0; i < gridButtons.getChildCount(); i++) {
            View key = gridButtons.getChildAt(i);
            String tag = (String) key.getTag();
            //noinspection SwitchStatementWithTooFewBranches
            switch (tag) {
                case "backspace":
                    key.setOnClickListener(deleteLastChar);
                    break;
                case ",":
                    commaView = key;
                    key.setOnClickListener(addComma);
                    break;
                default:
                    key.setOnClickListener(appendFigure);
                    break;
            }
        }

        findViewById(R.id.btnMultiply).setOnClickListener(onMultiply);
        findViewById(R.id.btnOK).setOnClickListener(onOK);
    }

    public void activate(){
        active = true;
        reset();
    }

    public void deactivate(){
        active = false;
    }

    /**
     * Clears the text and the comma counters without posting ValueChanged, so listeners keep the
     * last value posted.
     */
    private void reset(){
        value.setLength(0);
        hasUsedComma = false;
        numFigureAfterComma = 0;
    }

    public void showComma() {
        commaView.setVisibility(View.VISIBLE);
    }

    public void hideComma() {
        // INVISIBLE keeps the key's cell in the grid, unlike GONE.
        commaView.setVisibility(View.INVISIBLE);
    }

    private void postValueChangedEvent() {
        Bus.post(new ValueChanged(value.toString()));
    }

    public static class ValueChanged {
        public String newValue;

        public ValueChanged(String newValue) {
            this.newValue = newValue;
        }
    }

    public static class OK {

    }

    public static class Multiply {

    }

    private final OnClickListener appendFigure = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The six-character cap counts the comma and a leading "0,", so "0,12" uses four
            // characters. After "12,34", no more figures fit because two already follow the comma.
            if (active && (value.length() < 6)) {

                if (hasUsedComma) {
                    if (numFigureAfterComma == 2) {
                        return; //no more than 2 figures after ,
                    }

                    numFigureAfterComma++;
                }

                String figure = (String) view.getTag();
                value.append(figure);
                postValueChangedEvent();
            }
        }
    };

    private final OnClickListener addComma = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (active && !hasUsedComma) {
                hasUsedComma = true;

                if (value.length() != 0) {
                    value.append(",");
                } else {
                    // A comma typed first yields "0,", which takes two of the six characters.
                    value.append("0,");
                }
                postValueChangedEvent();
            }
        }
    };

    private final OnClickListener deleteLastChar = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!active) {
                return;
            }

            int length = value.length();
            if (length == 0) {
                return;
            }

            // Backspace keeps hasUsedComma and numFigureAfterComma in step with the removed
            // character.
            char last = value.charAt(length - 1);
            // Removing the comma clears both counters so a new comma can be typed; removing the 5
            // from "0,5" only drops the count from 1 to 0.
            if (last == ',') {
                hasUsedComma = false;
                numFigureAfterComma = 0;
            } else if (hasUsedComma && numFigureAfterComma > 0) {
                numFigureAfterComma--;
            }
            value.setLength(length - 1);
            postValueChangedEvent();
        }
    };

    private final OnClickListener onMultiply = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty entry does nothing; otherwise Multiply is posted before the reset, and no
            // ValueChanged follows.
            if (value.length() != 0) {
                Bus.post(new Multiply());
                reset();
            }
        }
    };

    private final OnClickListener onOK = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (value.length() != 0) {
                Bus.post(new OK());
                reset();
            }
        }
    };
}
