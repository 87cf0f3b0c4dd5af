/*
 * Shows the selected delivery client in a banner. The layout is inflated in the constructor, the
 * view subscribes to Bus through registerSticky once inflation finishes, and it unsubscribes when
 * detached from the window. When a ClientDataSelected event arrives, its handler takes the client
 * from the event's address and writes the full name into the name field.
 */
package com.fenrelia.digicaisse.models;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.Client;

public class BannerDelivery extends LinearLayout {

    private TextView txtClientName;
    private TextView txtPhoneNumber;
    private TextView txtAddressMain;
    private TextView txtAddressCity;

    public BannerDelivery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from the constructor, so the TextView fields are set before any handler can run;
     * inflate attaches the layout to this view, so findViewById finds its children directly.
     */
    private void init(Context context) {
        inflate(context, R.layout.banner_delivery, this);
        txtClientName = findViewById(R.id.txtClientName);
        txtPhoneNumber = findViewById(R.id.txtPhoneNumber);
        txtAddressMain = findViewById(R.id.txtAddressMain);
        txtAddressCity = findViewById(R.id.txtAddressCity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Bus.registerSticky(this, 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEvent() {
    }

    /**
     * Reads event.address.client with no null checks, so the address and its client must both be
     * present.
     */
    public void onEventMainThread(Events.ClientDataSelected event) {
        Client client = event.address.client;
        txtClientName.setText(client.getFullName());
    }

}
