/*
 * Text banner that names the current order. It starts as "Panier" on a blue background, then
 * follows order events from Bus, showing either "Table N" or the order type's name. It registers
 * when inflation finishes and again on each attach, and unregisters on detach. No state is kept,
 * so whichever handler runs last decides the text.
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
import com.fenrelia.digicaisse.DialogChooseTable;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.MrepEvents;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.basket.Order;

public class BannerOrderType extends TextView {

    public BannerOrderType(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff2469c0);
        setText("Panier");
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Bus.register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again here, as a detach unregistered it.
        Bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * A null order resets the label to "Panier". Otherwise a table above zero wins over the type,
     * so table 4 reads "Table 4", while table 0 shows the type name.
     */
    public void onEvent(MrepEvents.SetOrder event) {
        Order order = event.order;
        if (order != null) {
            if (order.table > 0)
                setText("Table " + order.table);
            else
                setText(event.order.type.name);
        } else {
            setText("Panier");
        }
    }

    public void onEvent(Events.OrderTypePicked event) {
        if (event.orderType != null) {
            setText(event.orderType.name);
        }
    }

    /**
     * Only on-site orders show a table. Any other type, or a table of 0 or less, falls back to the
     * type name, and orderType is read without a null check.
     */
    public void onEvent(Events.OrderTypeChanged event) {
        if (event.orderType == OrderType.COMMANDE_SUR_PLACE && event.table > 0) {
            setText("Table " + event.table);
        } else {
            setText(event.orderType.name);
        }
    }

    public void onEvent(DialogChooseTable.TableSelected event) {
        setText("Table " + event.table);
    }

}
