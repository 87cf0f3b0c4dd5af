/*
 * Edits one card printer record stored in Realm, using a form inside the wrapper view that is
 * shown when a new-printer or load-printer event arrives on Bus and hidden again after a save or
 * delete. The printer field holds the record being edited, and null means a new one is created on
 * save. The type spinner decides which of the reference and baud-rate fields are visible and
 * required. Saving writes name, type position, reference and baud rate in one Realm transaction.
 * The Realm instance lives from onCreate to onDestroy, and events are handled only while the
 * fragment is started.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenrelia.digicaisse.realm.CardPrinter;
import com.fenrelia.digicaisse.realm.RealmUtils;

import io.realm.Realm;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EFragment(R.layout.fragment_card_printer)
public class FragmentCardPrinter extends Fragment {

    //==============================================================================================
    //region Injected views
    //==============================================================================================

    @ViewById
    protected View wrapper;
    @ViewById
    protected ClearableEditText2 editName;
    @ViewById
    protected Spinner spinPrintersTypes;
    @ViewById
    protected ClearableEditText2 editRef, editBaudRate;

    @StringArrayRes(R.array.printersTypes)
    protected String[] printersTypes;
    @SystemService
    protected LayoutInflater inflater;

    //endregion

    //==============================================================================================
    //region Fields
    //==============================================================================================

    private Realm realm;
    /**
     * Record currently being edited; null means the form is for a new printer, so savePrinter
     * creates one and deletePrinter only hides the panel.
     */
    private CardPrinter printer;

    //endregion

    //==============================================================================================
    //region Lifecycle
    //==============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One Realm instance per fragment, opened here and closed in onDestroy, so the
        // transactions in the click handlers must run between those two calls.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started means NewPrinter and LoadPrinter events posted while the
        // fragment is stopped are not handled here.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    @AfterViews
    protected void init() {

        // The chosen position, not its label, is what gets stored as the printer type, so
        // reordering the printersTypes array changes the meaning of records already saved.
        ArrayAdapter<String> adapterSpinPrinters = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, printersTypes);
        adapterSpinPrinters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPrintersTypes.setAdapter(adapterSpinPrinters);
        spinPrintersTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 shows neither field, position 1 shows only the reference with an IP
                // hint, and every later position shows both the reference and the baud rate;
                // savePrinter checks label text instead, so the two agree only while the array
                // keeps the network label at index 1 and the serial label after it.
                if (position == 0) {
                    editRef.setVisibility(View.GONE);
                    editBaudRate.setVisibility(View.GONE);
                } else {
                    editRef.setVisibility(View.VISIBLE);
                    if (position == 1) {
                        editBaudRate.setVisibility(View.GONE);
                        editRef.setHint("Addresse IP");
                    } else {
                        editBaudRate.setVisibility(View.VISIBLE);
                        editRef.setHint("Port série");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    //endregion

    //==============================================================================================
    //region Actions
    //==============================================================================================

    @Click(R.id.btnDelete)
    protected void deletePrinter() {
        // Without a loaded record there is nothing stored to delete, so the panel simply closes.
        if (printer == null) hide();
        else
            Popup.dialog("Suppression",
                    "Êtes-vous sûr de vouloir supprimer cette imprimante?",
                    "Supprimer",
                    "Annuler",
                    () -> {
                        realm.executeTransaction(transactionRealm -> printer.deleteFromRealm());
                        // Clearing the reference after deletion keeps a later save from writing
                        // into the removed object, so a new record is created instead.
                        printer = null;
                        hide();
                    });
    }

    @Click(R.id.btnSave)
    protected void savePrinter() {
        // The checks run in order and stop at the first one that fails: name always, reference for
        // the network type, reference then baud rate for the serial type.
        if (editName.checkIsFilled()) {
            String type = (String) spinPrintersTypes.getSelectedItem();
            if (!type.equals("Imprimante réseau") || editRef.checkIsFilled()) {
                if (!type.equals("Imprimante série") || (editRef.checkIsFilled() && editBaudRate.checkIsFilled())) {
                    // An empty or non-numeric baud rate leaves 0, so "abc" gives 0 and "9600"
                    // gives 9600; the copy into finalBaudRate is needed because the lambda can
                    // only capture effectively final locals.
                    int baudRate = 0;
                    try {
                        baudRate = Integer.parseInt(editBaudRate.getText());
                    } catch (NumberFormatException ignored) {
                    }
                    int finalBaudRate = baudRate;
                    realm.executeTransaction(transactionRealm -> {
                        // A null printer is replaced by a new object inside the same transaction,
                        // so the insert and the field writes commit together.
                        boolean newPrinter = printer == null;
                        if (newPrinter) printer = RealmUtils.createObject(realm, CardPrinter.class);
                        printer.name = editName.getText();
                        // Stored as the spinner position so that loadPrinter can restore it with
                        // setSelection.
                        printer.type = spinPrintersTypes.getSelectedItemPosition();
                        // Reference and baud rate are blanked for other types, so values typed
                        // before switching type are not kept.
                        if (type.equals("Imprimante réseau") || type.equals("Imprimante série"))
                            printer.ref = editRef.getText();
                        else
                            printer.ref = "";
                        if (type.equals("Imprimante série")) printer.baudRate = finalBaudRate;
                        else printer.baudRate = 0;
                    });
                    Log.msg("saved ref:", printer.ref);
                    // Resetting to null after a save makes the next save without a load create a
                    // new record.
                    printer = null;
                    hide();
                }
            }
        }
    }

    /**
     * Clears every field and selects position 0, which the spinner listener answers by hiding the
     * reference and baud-rate fields.
     */
    private void newPrinter() {
        show();
        printer = null;
        editName.setText("");
        spinPrintersTypes.setSelection(0);
        editRef.setText("");
        editBaudRate.setText("");
    }

    private void loadPrinter(CardPrinter printer) {
        show();
        this.printer = printer;
        // A null record falls back to the empty form for a new printer.
        if (printer == null) newPrinter();
        else {
            editName.setText(printer.name);
            spinPrintersTypes.setSelection(printer.type);
            editRef.setText(printer.ref);
            Log.msg("loaded ref:", printer.ref);
            // A stored 0, which save writes for non-serial types or an unparsable entry, is shown
            // as an empty field.
            if (printer.baudRate == 0) editBaudRate.setText("");
            else editBaudRate.setText(Integer.toString(printer.baudRate));
        }
    }

    //endregion

    //==============================================================================================
    //region Events
    //==============================================================================================

    public void onEvent(Events.NewPrinter event) {
        // Posted by the printer grid when its new-printer tile is tapped; resets the form and
        // shows it.
        newPrinter();
    }

    public void onEvent(Events.LoadPrinter event) {
        Log.msg("event loadPrinter");
        loadPrinter(event.printer);
    }

    //endregion

    //==============================================================================================
    //region Helpers
    //==============================================================================================

    private void show() {
        wrapper.setVisibility(View.VISIBLE);
    }

    private void hide() {
        // GONE rather than INVISIBLE, so the hidden form takes no layout space.
        wrapper.setVisibility(View.GONE);
    }

    //endregion

}
