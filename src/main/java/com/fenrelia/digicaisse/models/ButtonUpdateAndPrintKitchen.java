/*
 * Teal "Ticket cuisine" button styled in code, with centered white bold 17dp text and 2dp padding
 * on each side. Each tap posts a new ButtonUpdateAndPrintKitchen.Clicked event to Bus. Apart from
 * its label and event type, it is set up the same way as ButtonUpdateAndPrintBar.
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
import com.fenrelia.digicaisse.Utils;

public class ButtonUpdateAndPrintKitchen extends TextView {

    private final View.OnClickListener onClick = view -> Bus.post(new Clicked());

    public ButtonUpdateAndPrintKitchen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff16a085);
        setText("Ticket cuisine");

        // The padding needs pixels, so the 2dp value is converted through Utils.dpToPx using this
        // view's context.
        int dp2 = Utils.dpToPx(context, 2f);
        setPadding(dp2, dp2, dp2, dp2);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setOnClickListener(onClick);
    }

    /**
     * Its own type, because the bar ticket button looks the same but posts a different Clicked
     * class.
     */
    public static class Clicked extends ButtonClicked {
    }
}
