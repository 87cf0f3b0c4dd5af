/*
 * Keypad for entering payment amounts. Digits build value, which is shown as a price; a
 * payment-type button posts an AddPayment with the amount and its type, then clears the entry.
 * Activate, Deactivate and Reset events from Bus drive its state: digit and payment buttons are
 * ignored until Activate, and Deactivate dims the view.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Payment;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

public class PayinKeypad extends LinearLayout {
    public static class AddPayment {
        public final Payment payment;
        public final long value;

        public AddPayment(Payment payment, long value) {
            this.payment = payment;
            this.value = value;
        }
    }
    public static class Activate{}
    public static class Deactivate{}
    public static class Reset{}

    private TextView txtValue;

    private int value;

    private boolean active;

    public PayinKeypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        inflate(context,  R.layout.payin_keypad, this);
        txtValue = findViewById(R.id.txtValue);
        GridLayout gridButtons = findViewById(R.id.gridButtons);
        for (int i = 0; i < gridButtons.getChildCount(); i++) {
            View btn = gridButtons.getChildAt(i);
            String tag = (String) btn.getTag();
            // The four payment tags share one listener, which maps the tag to a Payment value.
            switch (tag) {
                case "CASH":
                case "CB":
                case "TR":
                case "CHEQUE":
                    btn.setOnClickListener(addPayment);
                    break;
                case "backspace":
                    btn.setOnClickListener(deleteLastChar);
                    break;
                default:
                    btn.setOnClickListener(appendFigure);
                    break;
            }
        }
        value = 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Subscribes the onEvent handlers; onDetachedFromWindow undoes this.
        Bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }

    private final OnClickListener appendFigure = v -> {
        // Nothing is added once value exceeds 99999, and "00" appends two zeros, e.g. 40 becomes
        // 4000.
        if (!active || value > 99999) return;
        String tag = (String) v.getTag();
        if (tag.equals("00"))
            value *= 100;
        else
            value = value * 10 + Integer.parseInt(tag);
        onValueChanged();
    };

    private final OnClickListener deleteLastChar = v -> {
        if (!active) return;
        if (value < 10)
            value = 0;
        else
            value /= 10;
        onValueChanged();
    };

    private final OnClickListener addPayment = v -> {
        if (!active) return;
        Payment paymentType = null;
        switch ((String) v.getTag()) {
            case "CASH":
                paymentType = Payment.CASH;
                break;
            case "CB":
                paymentType = Payment.CREDIT_CARD;
                break;
            case "TR":
                paymentType = Payment.RESTO_TICKET;
                break;
            case "CHEQUE":
                paymentType = Payment.CHEQUE;
                break;
        }
        // The amount is captured before value is cleared, and the display is then redrawn from the
        // cleared value.
        long temp = value;
        value = 0;
        onValueChanged();

        // The posted amount is the typed integer times 10, widened to long, e.g. 1250 is posted as
        // 12500.
        Bus.post(new AddPayment(paymentType, temp * 10));
    };

    private void onValueChanged() {
        // The display uses the same times-10 scaling as the posted amount.
        txtValue.setText(Price.formatComma(value * 10));
    }

    public void onEvent(Activate event) {
        setAlpha(1.f);
        active = true;
        // Activating also clears any leftover amount.
        reset();
    }

    public void onEvent(Deactivate event) {
        setAlpha(0.5f);
        active = false;
        txtValue.setText("--");
    }

    public void onEvent(Reset event) {
        // Reset clears the amount and the display without changing whether the keypad is active.
        reset();
    }

    private void reset() {
        value = 0;
        txtValue.setText("--");
    }
}
