/*
 * Styled text view labelled "MAJ" that works as a button: init, run from the XML constructor, sets
 * colours and text size and attaches a listener that posts a Clicked event on Bus.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;

public class ButtonUpdateOrder extends TextView {
    /**
     * A distinct event type, so subscribers can react to this button only.
     */
    public static class Clicked extends ButtonClicked {}

    public ButtonUpdateOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFAC1D);
        setText("MAJ");
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);

        setOnClickListener(onClick);
    }

    private final OnClickListener onClick = v -> Bus.post(new Clicked());
}
