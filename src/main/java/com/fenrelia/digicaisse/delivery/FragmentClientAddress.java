package com.fenrelia.digicaisse.delivery;

import android.graphics.Paint;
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
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

/**
 * Form for adding an address to a client or editing an existing one. An UpdateAddress event
 * switches it to edit mode; a CreateAddress event puts it in add mode.
 */
@EFragment(R.layout.fragment_client_address)
public class FragmentClientAddress extends HardwareAcceleratedFragment {

    @ViewById protected TextView txtLabelAddress;
    @ViewById protected TextView btnValidate;
    @ViewById protected ClearableEditText2 editAddressMain, editAddressZipcode, editAddressCity, editAddressEntryCode,
            editAddressInterphone, editAddressBuilding, editAddressStairs, editAddressLevel, editAddressFlatNumber,
            editAddressCompany, editAddressOther;

    @OrmLiteDao(helper = DBHelper.class) protected Dao<Client, Integer> clientDAO;
    @OrmLiteDao(helper = DBHelper.class) protected Dao<Address, Integer> addressDAO;

    /**
     * Null while adding an address. UpdateAddress sets it, and then validate updates this address
     * instead of creating one.
     */
    private Address address;
    private Client client;

    @AfterViews protected void init() {
        txtLabelAddress.setPaintFlags(txtLabelAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Sticky registration, so the CreateAddress or UpdateAddress posted before this fragment
     * starts is still delivered.
     */
    @Override public void onStart() { super.onStart(); Bus.registerSticky(this); }
    @Override public void onStop() { Bus.unregister(this); super.onStop(); }

    @Click(R.id.btnValidate) @Background protected void validate() {
        Utils.hideKeyboard(getActivity());

        String main = editAddressMain.getText(), zipcode = editAddressZipcode.getText(), city = editAddressCity.getText(),
                entryCode = editAddressEntryCode.getText(), interphone = editAddressInterphone.getText(),
                building = editAddressBuilding.getText(), stairs = editAddressStairs.getText(),
                level = editAddressLevel.getText(), flatNumber = editAddressFlatNumber.getText(),
                company = editAddressCompany.getText(), other = editAddressOther.getText();

        // Same rule as the new-client form: main, zipcode and city are required.
        if (main.isEmpty() || zipcode.isEmpty() || city.isEmpty()) {
            Popup.toast("Veuillez remplir l'adresse, le code postal et la ville.");
            return;
        }

        try {
            if (address == null) {
                // Adding to the ORMLite foreign collection also inserts the row.
                if (client.addresses == null) clientDAO.assignEmptyForeignCollection(client, Client.ADDRESSES_FIELD);

                Address newAddress = new Address(main, zipcode, city, entryCode, interphone, building, stairs, level,
                        flatNumber, company, other, client);
                if (client.addresses.add(newAddress))
                    Bus.post(new Events.AddressCreated(newAddress));
            } else {
                // The update goes through a separate object, so the in-memory address changes only
                // after the database reports exactly one updated row. The new row has no position,
                // which makes MapsUtils locate the edited address again.
                Address tmp = new Address(address.id, main, zipcode, city, entryCode, interphone, building, stairs,
                        level, flatNumber, company, other, client);
                if (addressDAO.update(tmp) == 1) {
                    address.update(main, zipcode, city, entryCode, interphone, building, stairs, level, flatNumber,
                            company, other);
                    address.setPosition(0, 0);
                    Bus.post(new Events.AddressUpdated(address));
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
            if (address == null)
                Popup.toast("Erreur lors de l'ajout de l'adresse.");
            else
                Popup.toast("Erreur lors de la mise à jour de l'adresse.");
        }
    }

    public void onEvent(Events.CreateAddress event) {
        // The sticky copy is removed so that a restart does not deliver it again.
        Bus.removeSticky(event);
        address = null;
        client = event.client;
        editAddressMain.setText("");
        editAddressZipcode.setText("");
        editAddressCity.setText("");
        editAddressEntryCode.setText("");
        editAddressInterphone.setText("");
        editAddressBuilding.setText("");
        editAddressStairs.setText("");
        editAddressLevel.setText("");
        editAddressFlatNumber.setText("");
        editAddressCompany.setText("");
        editAddressOther.setText("");
        btnValidate.setText("Ajouter");
    }

    public void onEvent(Events.UpdateAddress event) {
        Bus.removeSticky(event);
        address = event.address;
        // The client comes from the address being edited, not from the event.
        client = address.client;
        editAddressMain.setText(address.main);
        editAddressZipcode.setText(address.zipcode);
        editAddressCity.setText(address.city);
        editAddressEntryCode.setText(address.entryCode);
        editAddressInterphone.setText(address.interphone);
        editAddressBuilding.setText(address.building);
        editAddressStairs.setText(address.stairs);
        editAddressLevel.setText(address.level);
        editAddressFlatNumber.setText(address.flatNumber);
        editAddressCompany.setText(address.company);
        editAddressOther.setText(address.extra);
        btnValidate.setText("Mettre à jour");
    }
}
