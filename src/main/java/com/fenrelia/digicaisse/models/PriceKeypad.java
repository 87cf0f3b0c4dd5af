/*
 * Price-entry keypad built on the cash keypad layout. The multiply button is reused as a tall "€"
 * button that posts an OK event with the entered value times 10, and the ok button is removed.
 * Digits and backspace work as on the other keypads, but there is no active state, so input is
 * accepted at any time. This view only posts to Bus and does not subscribe to it.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;

public class PriceKeypad extends LinearLayout {
    public static class OK {
        public final long price;

        public OK(long price) {
            this.price = price;
        }
    }

    private TextView txtValue;
    private int value;

    public PriceKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        inflate(context,  R.layout.cash_keypad, this);
        txtValue = findViewById(R.id.txtValue);
        GridLayout gridButtons = findViewById(R.id.gridButtons);
        for (int i = 0; i < gridButtons.getChildCount(); i++) {
            View btn = gridButtons.getChildAt(i);
            String tag = (String) btn.getTag();
            switch (tag) {
                case "backspace":
                    btn.setOnClickListener(deleteLastChar);
                    break;
                case "multiply":
                    btn.setOnClickListener(onOK);
                    // The reused button gets new layout params spanning four rows at 60 by 244 dp,
                    // converted to pixels by Utils.dpToPx.
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
                    params.width = Utils.dpToPx(context, 60);
                    params.height = Utils.dpToPx(context, 244);
                    btn.setLayoutParams(params);
                    ((TextView) btn).setText("€");
                    break;
                case "ok":
                    gridButtons.removeView(btn);
                    break;
                default:
                    btn.setOnClickListener(appendFigure);
                    break;
            }
        }
        value = 0;
    }

    private final OnClickListener appendFigure = v -> {
        // There is no active check here; input stops once value passes 99999.
        if (value > 99999) return;
        String tag = (String) v.getTag();
        if (tag.equals("00"))
            value *= 100;
        else
            value = value * 10 + Integer.parseInt(tag);
        onValueChanged();
    };

    private final OnClickListener deleteLastChar = v -> {
        // Backspace on a single digit leaves 0.
        if (value < 10)
            value = 0;
        else
            value /= 10;
        onValueChanged();
    };

    /**
     * Posts the current value without clearing it, e.g. 350 becomes OK(3500).
     */
    private final OnClickListener onOK = v -> Bus.post(new OK(value * 10));

    private void onValueChanged() {
        txtValue.setText(Price.formatComma(value * 10));
    }
}
