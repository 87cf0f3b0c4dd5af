/*
 * Styled text view that works as a confirm button: the constructor used for XML inflation calls
 * init, which sets its look and attaches a click listener that posts a Clicked event on Bus.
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
import com.fenrelia.digicaisse.Utils;

public class ButtonUpdateAndSave extends TextView {
    /**
     * Its own event subclass, so bus subscribers can react to this button's clicks separately from
     * other buttons.
     */
    public static class Clicked extends ButtonClicked {}

    public ButtonUpdateAndSave(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF16A085);
        setText("Valider");
        // Padding of 2 dp, converted to pixels for the screen density.
        int dp = Utils.dpToPx(context, 2);
        setPadding(dp, dp, dp, dp);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);

        setOnClickListener(onClick);
    }

    private final OnClickListener onClick = v -> Bus.post(new Clicked());
}
