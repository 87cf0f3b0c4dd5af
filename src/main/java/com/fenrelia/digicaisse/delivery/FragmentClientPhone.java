/*
 * Lets the user add a phone number to a client or edit an existing one, using a number field and a
 * type spinner filled from the phoneTypes resource. The mode is set by a sticky CreatePhone or
 * UpdatePhone event, received once onStart registers on the Bus. Those handlers fill client and
 * phone, and validate() then inserts or updates the phone and posts PhoneCreated or PhoneUpdated.
 * The phone field doubles as the mode flag: null means create, otherwise edit.
 */
package com.fenrelia.digicaisse.delivery;

import android.graphics.Paint;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.HardwareAcceleratedFragment;
import com.fenrelia.digicaisse.Popup;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Phone;

import java.sql.SQLException;
import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EFragment(R.layout.fragment_client_phone)
public class FragmentClientPhone extends HardwareAcceleratedFragment {

    @ViewById protected ClearableEditText2 editPhoneNumber;
    @ViewById protected Spinner spinPhoneType;
    @ViewById protected TextView txtLabelPhone;
    @ViewById protected TextView btnValidate;

    @StringArrayRes protected String[] phoneTypes;

    /**
     * Reverse lookup from a phone type string to its spinner position, so an edited phone's stored
     * type can be preselected.
     */
    private final HashMap<String, Integer> phoneTypeToIndex = new HashMap<>();

    @OrmLiteDao(helper = DBHelper.class) protected Dao<Client, Integer> clientDAO;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<Phone, Integer> phoneDAO;

    @FragmentArg protected String phoneNumber;

    /**
     * Phone being edited, or null when creating. It also picks which error toast is shown.
     */
    private Phone phone;
    public Client client;

    @AfterViews protected void init() {

        txtLabelPhone.setPaintFlags(txtLabelPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, phoneTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPhoneType.setAdapter(adapter);

        // Built in array order, matching the adapter's positions. A duplicated type string would
        // map to its last index.
        for (int i=0; i<phoneTypes.length; i++)
            phoneTypeToIndex.put(phoneTypes[i], i);
    }

    /**
     * Sticky registration delivers a CreatePhone or UpdatePhone that was posted before this
     * fragment started.
     */
    @Override public void onStart() { super.onStart(); Bus.registerSticky(this); }
    @Override public void onStop() { Bus.unregister(this); super.onStop(); }

    @Click(R.id.btnValidate) @Background protected void validate() {
        Utils.hideKeyboard(getActivity());
        // Invalid input stops here after verify has shown its toast, so nothing is written.
        if (!verify())
            return;

        String number = editPhoneNumber.getText();
        // The type is read back by spinner position, which follows the same array order as the
        // adapter and phoneTypeToIndex.
        String type = phoneTypes[spinPhoneType.getSelectedItemPosition()];

        try {
            if (phone == null) {
                // A client loaded without its phones collection gets an empty one so the add below
                // has a target. ORMLite's foreign collection add inserts the row, so PhoneCreated
                // is posted only when that insert reports success.
                if (client.phones == null) clientDAO.assignEmptyForeignCollection(client, "phones");

                Phone newPhone = new Phone(number, type, client);
                if (client.phones.add(newPhone))
                    Bus.post(new Events.PhoneCreated(newPhone));
            } else {
                // A detached copy carrying the existing id is written first. The shown phone
                // object changes only when exactly one row was updated.
                Phone tmp = new Phone(phone.id, number, type, client);
                if (phoneDAO.update(tmp) == 1) {
                    phone.update(number, type);
                    Bus.post(new Events.PhoneUpdated(phone));
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
            if (phone == null)
                Popup.toast("Erreur lors de l'ajout du téléphone.");
            else
                Popup.toast("Erreur lors de la mise à jour du téléphone.");
        }
    }

    public boolean verify() {
        // Checks run in order and only the first failure is shown. For example, "612345678" fails
        // on length, "6123456789" fails on the prefix, and "0612345678" passes.
        if (editPhoneNumber.getText().length() != 10) {
            Popup.toast("Veuillez rentrer un numéro de téléphone à 10 chiffres.");
            return false;
        } else if (!editPhoneNumber.getText().startsWith("0")) {
            Popup.toast("Le numéro de téléphone doit commencer par 0.");
            return false;
        } else
            return true;
    }

    public void onEvent(Events.CreatePhone event) {
        // Removing the sticky event keeps it from being replayed into the next phone fragment that
        // registers.
        Bus.removeSticky(event);
        phone = null;
        client = event.client;
        btnValidate.setText("Ajouter");
    }

    public void onEvent(Events.UpdatePhone event) {
        Bus.removeSticky(event);
        phone = event.phone;
        client = phone.client;
        editPhoneNumber.setText(phone.number);
        // Preselects the stored type from the map that init filled when the views were created.
        spinPhoneType.setSelection(phoneTypeToIndex.get(phone.type));
        btnValidate.setText("Mettre à jour");
    }
}
