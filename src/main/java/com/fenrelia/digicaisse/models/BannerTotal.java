/*
 * Banner that shows the order total. It inflates its layout onto a teal background and subscribes
 * to Bus only while attached to the window. On each TotalChanged event it formats the amount with
 * Price.formatWithSymbol2 into its single text field.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

public class BannerTotal extends LinearLayout {

    private TextView txtTotal;

    public BannerTotal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(0xff009bbc);
        inflate(context, R.layout.banner_total, this);
        txtTotal = findViewById(R.id.txtTotal);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEvent(TotalChanged event) {
        txtTotal.setText(Price.formatWithSymbol2(event.total));
    }

    /**
     * Immutable event holding the total as a long, which is passed unchanged to
     * Price.formatWithSymbol2.
     */
    public static class TotalChanged {
        public final long total;
        public TotalChanged(long total) {
            this.total = total;
        }
    }
}
