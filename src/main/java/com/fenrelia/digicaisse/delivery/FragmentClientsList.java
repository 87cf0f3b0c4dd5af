/*
 * Shows the shared client list from FragmentCRM in the middle pane, narrowed by the phone digits
 * typed on the keypad and, when enabled, by name. Bus events drive the list: keypad and name
 * events rerun the adapter's filters, and client and phone events add rows, remove rows or redraw.
 * A tap reloads the client from the database and posts a sticky ClientSelected for the surrounding
 * screen.
 */
package com.fenrelia.digicaisse.delivery;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.FragmentCRM;
import com.fenrelia.digicaisse.Keypad;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.adapters.AdapterClients;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

import java.sql.SQLException;

@EFragment(R.layout.fragment_clients_list)
public class FragmentClientsList extends Fragment {

    @ViewById protected ListView listClients;
    @ViewById protected View txtNoClients;
    @ViewById protected View btnNewClient;

    @Bean protected AdapterClients adapterClients;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<Client, Integer> clientDAO;

    /**
     * Last keypad value, kept across recreation so init can reapply it. An empty value means no
     * phone filter.
     */
    @InstanceState protected String phoneNumberFilter = "";

    private final AdapterView.OnItemClickListener selectClient = (adapterView, view, i, l) -> {
        Client client = (Client) view.getTag(R.id.data);
        // The list was read once; a basket may since have saved this client's points from its own copy.
        try {
            // refresh reloads the row's fields from the database. If it fails, the error is logged
            // and the object as read is still selected.
            clientDAO.refresh(client);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // Sticky, so a receiver that registers with registerSticky after this post still gets the
        // selection.
        Bus.postSticky(new Events.ClientSelected(client));
    };

    @AfterViews protected void init() {
        // The adapter works on the list shared with FragmentCRM instead of running its own query.
        adapterClients.setClients(FragmentCRM.allClients);
        listClients.setEmptyView(txtNoClients);
        listClients.setAdapter(adapterClients);
        listClients.setOnItemClickListener(selectClient);
        // Reapplies the kept phone filter after the fragment is recreated.
        if (!phoneNumberFilter.isEmpty())
            adapterClients.getFilter().filter(phoneNumberFilter);
    }

    @Override public void onStart() { super.onStart(); Bus.register(this); }
    @Override public void onStop() { Bus.unregister(this); super.onStop(); }

    /**
     * Runs on the main thread because filtering changes what the visible list shows.
     */
    public void onEventMainThread(Keypad.ValueChanged event) {
        Log.msg("Keypad.ValueChanged", event.newValue);
        phoneNumberFilter = event.newValue;
        adapterClients.getFilter().filter(phoneNumberFilter);
        Log.msg("after filter 1");
    }

    /**
     * The name filter is separate from the phone filter and is fed by FragmentDelivery's name
     * field.
     */
    public void onEvent(FragmentDelivery.NameUpdated event) {
        Log.msg("NameFilter.ValueChanged", event.name);
        adapterClients.getNameFilter().filter(event.name);
    }

    public void onEventMainThread(Events.ClientCreated event) {
        adapterClients.add(event.client);
    }

    public void onEventMainThread(Events.ClientDeleted event) {
        adapterClients.remove(event.client);
    }

    public void onEventMainThread(Events.ClientInfoUpdated event) {
        adapterClients.notifyDataSetChanged();
    }

    public void onEventMainThread(Events.PhoneCreated event) {
        adapterClients.notifyDataSetChanged();
    }

    /**
     * An edited number can move the client into or out of the current phone match, so the filter
     * is rerun rather than the list just being redrawn.
     */
    public void onEvent(Events.PhoneUpdated event) {
        adapterClients.getFilter().filter(phoneNumberFilter);
    }
}
