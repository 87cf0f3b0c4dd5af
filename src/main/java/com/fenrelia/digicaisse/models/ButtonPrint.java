/*
 * Olive "Imprimer" button, the same colour as ButtonPendingOrder2, styled in code with centered
 * white bold 22dp text. A tap posts a new ButtonPrint.Clicked event to Bus. Printing itself
 * happens only in the event's handlers, and the button holds no state.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;

public class ButtonPrint extends TextView {

    /**
     * The tap is reported only as an event, with nothing else run in the click.
     */
    private final View.OnClickListener onClick = view -> Bus.post(new Clicked());

    public ButtonPrint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff849c42);
        setText("Imprimer");
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setOnClickListener(onClick);
    }

    /**
     * Print taps are identified by this class, not by the shared ButtonClicked base.
     */
    public static class Clicked extends ButtonClicked {
    }
}
