/*
 * Edits Tabletto server and client networking and the fidelity settings: when to add, minimum
 * amount, amount offered and when to apply. init copies prefs into the widgets, formatting amounts
 * with Price and loading spinner choices from array resources. onStop writes everything back and
 * updates the static Application flags. It then restarts app.server when server mode is on and
 * replaces app.client when client mode has an IP.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;
import com.fenrelia.digicaisse.TCPClient;
import com.fenrelia.digicaisse.network.Network;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_tabletto_settings)
public class FragmentTablettoSettings extends Fragment {

    @Pref
    public Settings_ prefs;

    @ViewById
    protected CheckBox cbTablettoServer, cbTablettoClient;

    @ViewById
    protected ClearableEditText2 editTablettoServerIP;

    @ViewById
    protected Spinner spinWhenToAdd, spinWhenToApply;

    @ViewById
    protected EditText editMinAmount, editAmountOffered;

    @ViewById
    protected TextView txtIPAddress;

    @AfterViews
    protected void init() {
        cbTablettoServer.setChecked(prefs.tablettoServer().get());
        cbTablettoClient.setChecked(prefs.tablettoClient().get());
        editTablettoServerIP.setTextWithoutAnimation(prefs.tablettoServerIP().get());

        // Only ever shows the field; when client mode is saved off, the layout's own visibility
        // stands.
        if(prefs.tablettoClient().get())
            editTablettoServerIP.setVisibility(View.VISIBLE);

        // Toggling only changes visibility; nothing is saved until onStop.
        cbTablettoClient.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) editTablettoServerIP.setVisibility(View.VISIBLE);
            else editTablettoServerIP.setVisibility(View.GONE);
        });


        ArrayAdapter<CharSequence> adapterWhenToAdd = ArrayAdapter.createFromResource(getActivity(), R.array.whenToAdd, android.R.layout.simple_spinner_item);
        adapterWhenToAdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinWhenToAdd.setAdapter(adapterWhenToAdd);
        // The stored int is a position in the whenToAdd array, so reordering that resource changes
        // what saved values mean.
        spinWhenToAdd.setSelection(prefs.fidelityWhenToAdd().get());

        // Any comma Price.format puts in its output is turned into a dot before display.
        editMinAmount.setText(Price.format(prefs.fidelityMinAmount().get()).replace(',','.'));

        editAmountOffered.setText(Price.format(prefs.fidelityAmountOffered().get()).replace(',','.'));

        ArrayAdapter<CharSequence> adapterWhenToApply = ArrayAdapter.createFromResource(getActivity(), R.array.whenToApply, android.R.layout.simple_spinner_item);
        adapterWhenToApply.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinWhenToApply.setAdapter(adapterWhenToApply);
        spinWhenToApply.setSelection(prefs.fidelityWhenToApply().get());

        txtIPAddress.setText(Network.getIPAddress(true));
    }

    @Override
    public void onStop() {
        prefs.tablettoServer().put(cbTablettoServer.isChecked());
        prefs.tablettoClient().put(cbTablettoClient.isChecked());
        prefs.tablettoServerIP().put(editTablettoServerIP.getText());

        Application app = (Application) getActivity();

        // The server is stopped in every case and started again below only when Tabletto server
        // mode is on.
        if(app.server != null) app.server.stopTCPserver();

        if(prefs.tablettoServer().get()) {
            Application.IS_TABLETTO_SERVER = true;
            if(app.server!=null)
                app.server.startTCPServer();
        }
        else Application.IS_TABLETTO_SERVER = false;

        // Skipped when client mode is off or the IP is empty, leaving IS_TABLETTO_CLIENT and
        // app.client unchanged.
        if(prefs.tablettoClient().get() && !prefs.tablettoServerIP().get().isEmpty()) {
            Application.IS_TABLETTO_CLIENT = true;
            if(app.client!=null)
                app.client.close();
            app.client = new TCPClient(prefs.tablettoServerIP().get());
        }

        // Amounts are parsed from the trimmed text by Price.get and stored as longs.
        long minAmount = Price.get(editMinAmount.getText().toString().trim());
        long amountOffered = Price.get(editAmountOffered.getText().toString().trim());

        // Spinner positions are stored as is, mirroring the setSelection calls in init.
        prefs.fidelityWhenToAdd().put(spinWhenToAdd.getSelectedItemPosition());
        prefs.fidelityMinAmount().put(minAmount);
        prefs.fidelityAmountOffered().put(amountOffered);
        prefs.fidelityWhenToApply().put(spinWhenToApply.getSelectedItemPosition());

        super.onStop();
    }
}
