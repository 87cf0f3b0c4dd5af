/*
 * Lets the user turn this register into a remote-delivery server or client, with the server IP
 * field shown only while client mode is checked. Values are copied from Settings_ prefs into the
 * widgets when the views bind and written back in onStop. onStop then sets the static Application
 * flags, restarts or stops app.server and replaces app.client to match.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;
import com.fenrelia.digicaisse.TCPClient;
import com.fenrelia.digicaisse.network.Network;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_remote_delivery_settings)
public class FragmentRemoteDeliverySettings extends Fragment {

    @Pref
    public Settings_ prefs;

    @ViewById
    protected CheckBox cbRemoteDeliveryServer,cbRemoteDeliveryClient;

    @ViewById
    protected ClearableEditText2 editRemoteDeliveryServerIP;

    @ViewById
    protected TextView txtIPAddress;

    @AfterViews
    protected void init() {
        cbRemoteDeliveryServer.setChecked(prefs.remoteDeliveryServer().get());
        cbRemoteDeliveryClient.setChecked(prefs.remoteDeliveryClient().get());
        editRemoteDeliveryServerIP.setTextWithoutAnimation(prefs.remoteDeliveryServerIP().get());

        // Only ever shows the field; when client mode is saved off, the field keeps whatever
        // visibility the layout gives it.
        if(prefs.remoteDeliveryClient().get())
            editRemoteDeliveryServerIP.setVisibility(View.VISIBLE);

        // Later toggles only switch the field between VISIBLE and GONE; nothing is saved until
        // onStop.
        cbRemoteDeliveryClient.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) editRemoteDeliveryServerIP.setVisibility(View.VISIBLE);
            else editRemoteDeliveryServerIP.setVisibility(View.GONE);
        });

        txtIPAddress.setText(Network.getIPAddress(true));
    }

    @Override
    public void onStop() {
        // Prefs are written first so the reads below see the values just entered.
        prefs.remoteDeliveryServer().put(cbRemoteDeliveryServer.isChecked());
        prefs.remoteDeliveryClient().put(cbRemoteDeliveryClient.isChecked());
        prefs.remoteDeliveryServerIP().put(editRemoteDeliveryServerIP.getText());

        Application app = (Application) getActivity();

        // Server mode stops and then starts app.server, restarting it even if it was already
        // running.
        if(prefs.remoteDeliveryServer().get()) {
            Application.IS_REMOTE_DELIVERY_SERVER = true;
            if(app.server!=null) {
                app.server.stopTCPserver();
                app.server.startTCPServer();
            }
        } else {
            Application.IS_REMOTE_DELIVERY_SERVER = false;
            // The server also serves Tabletto tablets while that setting is on.
            if(app.server!=null && !prefs.tablettoServer().get())
                app.server.stopTCPserver();
        }

        // Client mode with an empty IP is skipped: no flag is set and app.client is left
        // unchanged.
        if(prefs.remoteDeliveryClient().get() && !prefs.remoteDeliveryServerIP().get().isEmpty()) {
            Application.IS_REMOTE_DELIVERY_CLIENT = true;
            // The previous client is closed before the field is overwritten, so it is not left
            // open once replaced.
            if(app.client!=null)
                app.client.close();
            app.client = new TCPClient(prefs.remoteDeliveryServerIP().get());
        }

        super.onStop();
    }
}
