/*
 * Shows the stored clients as a searchable, selectable list, and lets the user view, add or delete
 * a client, show selected clients on a map, and send an SMS to selected French mobile numbers. A
 * background thread expands the static allClients list into one row per phone and address pair. It
 * then waits on lock until notifyListClientsInjected signals that the views exist, and init wires
 * the adapter on the UI thread. numSelected is updated by toggleAll and by ToggleClientEvent, and
 * it drives the title text and the map button's alpha. The SMS balance and sender name are read
 * from the signed-in user's Firebase Realtime Database record, and a send pushes an entry under
 * "sms" after deducting the local balance.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterCRM;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Fidelity;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.delivery.FragmentClientDetail_;
import com.fenrelia.digicaisse.delivery.FragmentNewClient_;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;

@EFragment(R.layout.fragment_crm)
public class FragmentCRM extends NetworkFragment {

    /**
     * Must be filled before this fragment is injected, because loadClientsFromDatabase iterates it
     * with no null check; delete also removes entries from it.
     */
    public static List<Client> allClients;

    /**
     * Rows built off the UI thread, one per phone and address combination of a client, and handed
     * to the adapter in init; for example, a client with 2 phones and 3 addresses yields 6 rows.
     */
    final private List<AdapterCRM.Client> clients = new ArrayList<>();

    @Bean
    protected AdapterCRM adapterCRM;

    @ViewById
    protected ListView listClients;
    @ViewById
    protected View txtNoClients;

    private TextView txtClients;

    final private Object lock = new Object();

    @ViewById
    protected View overlay, overlay2;

    /**
     * Created by inflation in onCreate rather than injected, because they live in the action bar,
     * not in this fragment's layout.
     */
    private View action_buttons, btnSendSMS, btnShowOnMap;

    @ViewById
    protected View searchBar;

    @ViewById
    protected ClearableEditText editName, editCompany, editCity, editZipcode, editPhone;

    private final View.OnClickListener toggleSearchBar = view -> {
        boolean wasVisible = searchBar.getVisibility() == View.VISIBLE;
        searchBar.setVisibility(wasVisible ? View.GONE : View.VISIBLE);

        if (wasVisible) {
            editPhone.setText("");
            editName.setText("");
            editCity.setText("");
            editZipcode.setText("");
            editCompany.setText("");
        }
    };

    /**
     * The adapter row is read from the view's R.id.data tag, not from position. The client is
     * posted sticky before the detail fragment is added, so a subscriber that registers later
     * still receives it.
     */
    private final AdapterView.OnItemClickListener showClient = (parent, view, position, id) -> {
        final AdapterCRM.Client client = (AdapterCRM.Client) view.getTag(R.id.data);
        Bus.postSticky(new Events.ClientSelected(client.client));

        Fragment clientDetailFragment = FragmentClientDetail_.builder()
                .typedPhoneNumber("")
                .hideActionButtons(true)
                .build();

        getChildFragmentManager().beginTransaction()
                .add(R.id.rightRightPane, clientDetailFragment)
                .addToBackStack(null)
                .commit();

        // Both overlays stay visible until close hides them.
        overlay.setVisibility(View.VISIBLE);
        overlay2.setVisibility(View.VISIBLE);
    };

    /**
     * Count kept incrementally by toggleAll and onEvent, never recomputed from the adapter;
     * setStatus and the SMS cost estimate read it.
     */
    int numSelected = 0;

    private final View.OnClickListener showOnMap = view -> {

        // The map button's alpha doubles as its enabled state: setStatus sets it to 1 only while
        // numSelected is above zero, otherwise to 0.6.
        if (btnShowOnMap.getAlpha() != 1f) {
            Popup.dialog("Carte", "Veuillez sélectionner les clients à visualiser sur la carte.");
        } else {
            final List<AdapterCRM.Client> selectedClients = new ArrayList<>();
            // Scans adapterCRM.allClients rather than the filtered currentClients, so selected
            // rows hidden by the search filters are included.
            for (AdapterCRM.Client client : adapterCRM.allClients) {
                if (client.isSelected) {
                    selectedClients.add(client);
                }
            }

            int numClientWithPosition = 0;
            for (AdapterCRM.Client client : selectedClients) {
                if (client.position != null) {
                    numClientWithPosition++;
                }
            }

            if (numClientWithPosition == 0) {
                Popup.dialog("Affichage sur la carte", "Les clients sélectionnés n'ont pas d'adresses définies ou leurs coordonnées géographiques ne peuvent être déterminées.", "Fermer", null);
            } else {
                // Some selected clients lack a position: after confirmation, the whole selected
                // list, including those clients, is passed to showClientsOnMap.
                if (numClientWithPosition < selectedClients.size()) {
                    Popup.dialog("Affichage sur la carte", "Un ou plusieurs clients sélectionnés n'ont pas d'adresses définies ou leurs coordonnées géographiques ne peuvent être déterminées. Ils ne seront donc pas affichés sur la carte.", "Valider", "Annuler", () -> {
                        showClientsOnMap(selectedClients);
                    });
                } else {
                    showClientsOnMap(selectedClients);
                }
            }
        }
    };

    @ViewById
    protected CheckBox cbToggleAll;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Client, Integer> clientDAO;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<com.fenrelia.digicaisse.database.Address, Integer> addressDAO;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Phone, Integer> phoneDAO;
    @OrmLiteDao(helper = DBHelper.class)
    public Dao<Fidelity, Integer> fidelityDAO;



    /**
     * Built in onCreate; shown during the SMS send and while the sender name is saved.
     */
    ProgressDialog progressDialog;
    /**
     * Local SMS balance, reset to 0 in init and set by the getNumSMS listener; a send lowers it
     * before the server confirms.
     */
    long numSMSAvailable;

    /**
     * Length and prefix are checked separately, with no normalisation: "0612345678" (10 chars,
     * prefix 06) passes, while "+33612345678" (12 chars) and "06 12 34 56 78" fail.
     */
    private boolean isFrenchMobileNumber(String phone) {
        boolean rightLength = phone.length() == 10 || phone.length() == 13;
        boolean rightPrefix = phone.startsWith("06") || phone.startsWith("07") || phone.startsWith("00336") || phone.startsWith("00337");
        return rightLength && rightPrefix;
    }

    /**
     * Shows progress, stamps the current user's id, serialises, and pushes the message under
     * "sms". Only on success does it record the pushed key under users/<uid>/sentSMS, hide the
     * progress dialog and report success.
     */
    private void sendSMS(FirebasePCSMS sms) {

        Log.msg("in onSendSMS");

        progressDialog.show();

        // Requires a signed-in Firebase user, since getCurrentUser() is dereferenced directly.
        sms.idUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
        sms.serialize();


        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference smsTable = database.getReference("sms");
        // push() creates a new unique child key, and that same key becomes the value stored in the
        // user's sentSMS list.
        final DatabaseReference newEntry = smsTable.push();
        newEntry.setValue(sms).addOnCompleteListener(task -> {
            Log.msg("Firebase, onCOmplete setvalue!");
            if (task.isSuccessful()) {
                DatabaseReference refUserSent = database.getReference("users/" + sms.idUser + "/sentSMS");
                refUserSent.push().setValue(newEntry.getKey());
                Log.msg("Firebase, success setvalue!");
                progressDialog.hide();
                Popup.dialog("SMS", "SUCCES");
            }
        });
    }

    /**
     * Null until getSenderName finds a stored name or the user enters one in the first-send
     * prompt.
     */
    String senderName;

    /**
     * Checks run in order: at least one selection, then a non-zero balance (offering a purchase),
     * then a known sender name before the content dialog opens.
     */
    final View.OnClickListener onSendSMS = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (numSelected == 0) {
                Popup.dialog("Envoi de SMS", "Merci de sélectionner au moins un client");
            } else if (numSMSAvailable == 0) {
                Popup.dialog("Envoi de SMS", "Vous n'avez aucun SMS. Veuillez d'abord acheter un pack de SMS.", "Acheter", "Annuler", new Runnable() {
                    @Override
                    public void run() {
                        buySMS();
                    }
                });
            } else {
                Log.msg("senderName?", senderName);

                if (senderName != null) {
                    askForSmsContent();
                } else {
                    final EditText input = new EditText(app);
                    new AlertDialog.Builder(app).setTitle("Envoi de SMS")
                            .setMessage("C'est la première fois que vous envoyez des SMS. Merci de mettre le nom de votre restaurant qui sera affiché comme expéditeur lors de la réception des SMS par vos clients. Vous êtes limité à 11 caractères alphanumériques (a-z, A-Z, 0-9).")
                            .setView(input)
                            .setPositiveButton("Valider", (dialog, which) -> {

                                progressDialog.show();
                                String name = input.getText().toString().trim();
                                // An empty name re-runs onClick with a null view, which repeats
                                // the checks above and reopens the name prompt.
                                if (name.isEmpty()) {
                                    Popup.dialog("Erreur", "Merci de saisir un nom valide", "OK", null, new Runnable() {
                                        @Override
                                        public void run() {
                                            onSendSMS.onClick(null);
                                        }
                                    });
                                } else {
                                    // Accents are stripped, then the name is cut to 11 characters:
                                    // "Crêperie Saint-Malo" becomes "Creperie Saint-Malo", then
                                    // "Creperie Sa". Other characters are kept as typed.
                                    name = StringUtils.stripAccents(name);
                                    if (name.length() > 11) {
                                        name = name.substring(0, 11);
                                    }
                                    Log.msg("name is now", name);
                                    final Map<String, Object> data = new HashMap<>();
                                    data.put("senderName", name);
                                    final String finalName = name;
                                    // updateChildren changes only senderName in the user's record.
                                    // The callback runs whether or not databaseError is set, and
                                    // in either case it stores the name locally and opens the
                                    // content dialog.
                                    FirebaseDatabase.getInstance().getReference("users").child(app.firebaseUser.getUid())
                                            .updateChildren(data, (databaseError, databaseReference) -> {
                                                senderName = finalName;
                                                progressDialog.dismiss();
                                                askForSmsContent();
                                            });
                                }
                            }).setNegativeButton("Annuler", (dialog, which) -> dialog.cancel()).show();
                }
            }
        }
    };

    /**
     * Also reached from onSendSMS when the balance is zero.
     */
    @Click(R.id.btnBuySMS)
    protected void buySMS() {
        Fragments.dialog(DialogBuySMS_.builder().build(),
                "BuySMS"
        );
    }

    /**
     * Builds the action bar views before this fragment's views are injected; onActivityCreated
     * posts them. The send button starts half transparent and gets no listener until getSenderName
     * answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(app);
        progressDialog.setMessage("Merci de patienter...");
        progressDialog.setIndeterminate(true);

        txtClients = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtClients.setText("CRM");
        action_buttons = View.inflate(app, R.layout.crm_action_buttons, null);

        final View btnToggleSearchBar = action_buttons.findViewById(R.id.btnToggleSearchBar);
        btnToggleSearchBar.setOnClickListener(toggleSearchBar);

        btnSendSMS = action_buttons.findViewById(R.id.btnSendSMS);

        btnSendSMS.setAlpha(.5f);

        btnShowOnMap = action_buttons.findViewById(R.id.btnShowOnMap);
        btnShowOnMap.setOnClickListener(showOnMap);

        action_buttons.findViewById(R.id.btnAddClient).setOnClickListener(addClient);
    }

    /**
     * The position captured at long-click time is used when deletion is confirmed. Returning true
     * consumes the long press, so no regular click follows it.
     */
    private AdapterView.OnItemLongClickListener askToDeleteClient = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Popup.dialog("Suppression client", "Êtes-vous sûr de vouloir supprimer ce client?", "Supprimer", "Annuler", () -> {
                Client client = adapterCRM.getItem(position).client;
                if (client != null) {
                    delete(client);
                }
            });
            return true;
        }
    };

    /**
     * Deletes dependent rows first (phones, addresses, and the fidelity row whose client_id
     * matches), then the client row, all off the UI thread. A SQLException is only printed and
     * skips the remaining steps and the list update.
     */
    @Background
    protected void delete(Client client) {
        try {
            if (client.phones != null && !client.phones.isEmpty()) {
                phoneDAO.delete(client.phones);
            }
            if (client.addresses != null && !client.addresses.isEmpty()) {
                addressDAO.delete(client.addresses);
            }

            Fidelity fidelity = fidelityDAO.queryBuilder().where().eq("client_id", client.id).queryForFirst();

            if (fidelity != null) {
                fidelityDAO.delete(fidelity);
            }

            clientDAO.delete(client);
            // List changes are posted to the main thread. currentClients is searched by reference
            // to this client instance, and only the first matching row is removed.
            handler.post(() -> {
                allClients.remove(client);
                int pos = -1;
                for (int i = 0; i < adapterCRM.currentClients.size(); i++) {
                    if (adapterCRM.currentClients.get(i).client == client) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    adapterCRM.currentClients.remove(pos);
                    adapterCRM.notifyDataSetChanged();
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in the background right after injection. A client with neither phones nor addresses
     * gets no row; one with only phones or only addresses gets one row per item.
     */
    @AfterInject
    @Background
    protected void loadClientsFromDatabase() {

        for (Client baseClient : allClients) {
            if (baseClient.phones != null && !baseClient.phones.isEmpty()) {
                for (Phone phone : baseClient.phones) {
                    if (baseClient.addresses != null && !baseClient.addresses.isEmpty()) {
                        for (com.fenrelia.digicaisse.database.Address address : baseClient.addresses) {
                            clients.add(new AdapterCRM.Client(baseClient, phone, address));
                        }
                    } else {
                        clients.add(new AdapterCRM.Client(baseClient, phone));
                    }
                }
            } else if (baseClient.addresses != null && !baseClient.addresses.isEmpty()) {
                for (com.fenrelia.digicaisse.database.Address address : baseClient.addresses) {
                    clients.add(new AdapterCRM.Client(baseClient, address));
                }
            }
        }

        // Wait until the views have been injected
        synchronized (lock) {
            // Looping on the field covers both orders: if views were injected before this point,
            // listClients is already set and no wait happens; otherwise it waits for
            // notifyListClientsInjected.
            while (listClients == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // init is @UiThread, so this call is queued onto the main thread rather than run here.
        init();
    }

    @UiThread
    protected void init() {
        // The balance stays 0 until getNumSMS reports, so a send attempted before then offers a
        // purchase.
        numSMSAvailable = 0;
        txtNumSMSAvailable.setText("Récupération du nombre de SMS...");

        adapterCRM.setClients(clients);

        // N here is the number of rows, not of distinct clients.
        txtClients.setText("0 / " + clients.size() + " clients");

        // Each adapter change, such as filtering, toggling or deletion, re-evaluates the
        // select-all checkbox against the visible rows.
        adapterCRM.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                checkIfAllSelected();
            }
        });

        listClients.setEmptyView(txtNoClients);
        listClients.setAdapter(adapterCRM);
        listClients.setOnItemClickListener(showClient);
        listClients.setOnItemLongClickListener(askToDeleteClient);
        // Switches the animator from the loading child to the next child once the list is ready.
        vaLoadingClients.showNext();

        // The first callback runs after sign-in succeeds and reads the user's record; the second
        // shows an error in place of the balance.
        app.signInFirebase(() -> {

            final DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference("users").child(app.firebaseUser.getUid());
            getNumSMS(rootRef);

            getSenderName(rootRef);
        }, () -> {
            txtNumSMSAvailable.setText("Erreur lors de la récupération");
            txtNumSMSAvailableAfter.setVisibility(View.GONE);
        });
    }

    /**
     * A one-time read. It enables the send button whether or not a name exists, so a missing name
     * is asked for on the first send. On cancellation the button stays disabled.
     */
    private void getSenderName(DatabaseReference rootRef) {
        rootRef.child("senderName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                btnSendSMS.setOnClickListener(onSendSMS);
                btnSendSMS.setAlpha(1f);

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    senderName = (String) dataSnapshot.getValue();
                    Log.msg("senderName => ", dataSnapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.msg("on canceled");
            }
        });
    }

    /**
     * A continuing listener, so later server-side changes, such as a purchase, update the balance
     * live and overwrite any local deduction. A null value shows "0" but leaves numSMSAvailable
     * unchanged.
     */
    private void getNumSMS(DatabaseReference rootRef) {
        rootRef.child("numSMS").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                txtNumSMSAvailableAfter.setVisibility(View.VISIBLE);
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    txtNumSMSAvailable.setText("0");
                } else {
                    // The cast relies on the stored value being a whole number, which Firebase
                    // returns as Long.
                    numSMSAvailable = (long) dataSnapshot.getValue();
                    txtNumSMSAvailable.setText(Long.toString(numSMSAvailable));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @ViewById
    protected ViewAnimator vaLoadingClients;

    @ViewById
    protected TextView txtNumSMSAvailable, txtNumSMSAvailableAfter;

    /**
     * Runs after view injection and wakes the background loader blocked in
     * loadClientsFromDatabase.
     */
    @AfterViews
    protected void notifyListClientsInjected() {
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands the title and action buttons built in onCreate to the action bar.
        Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtClients, action_buttons));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so selection and client-creation events are
        // only handled while the fragment is started.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    /**
     * Each of the five search fields feeds one criterion of the adapter's filter.
     */
    @TextChange(R.id.editPhone)
    public void filterByPhone(CharSequence text) {
        adapterCRM.filter.byPhone(text);
    }

    @TextChange(R.id.editName)
    public void filterByName(CharSequence text) {
        adapterCRM.filter.byName(text);
    }

    @TextChange(R.id.editCompany)
    public void filterByCompany(CharSequence text) {
        adapterCRM.filter.byCompany(text);
    }

    @TextChange(R.id.editZipcode)
    public void filterByZipcode(CharSequence text) {
        adapterCRM.filter.byZipcode(text);
    }

    @TextChange(R.id.editCity)
    public void filterByCity(CharSequence text) {
        adapterCRM.filter.byCity(text);
    }


    /**
     * Applies to visible rows only, and changes numSelected only for rows whose state flips; with
     * 3 of 5 visible rows already selected, checking adds 2.
     */
    @Click(R.id.cbToggleAll)
    protected void toggleAll() {
        boolean shouldSelect = cbToggleAll.isChecked();
        for (AdapterCRM.Client client : adapterCRM.currentClients) {
            if (client.isSelected != shouldSelect) {
                client.isSelected = shouldSelect;
                if (shouldSelect) {
                    numSelected++;
                } else {
                    numSelected--;
                }
            }
        }

        adapterCRM.notifyDataSetChanged();

        setStatus();
    }

    public static class ToggleClientEvent {
        public final boolean isSelected;

        public ToggleClientEvent(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }

    public static class ViewClientsOnMapEvent {
        public final List<AdapterCRM.Client> clients;

        public ViewClientsOnMapEvent(List<AdapterCRM.Client> clients) {
            this.clients = clients;
        }
    }

    /**
     * Posted when a row's selection changes; updates the count, the select-all box and the title.
     */
    public void onEvent(ToggleClientEvent event) {
        if (event.isSelected) {
            numSelected++;
        } else {
            numSelected--;
        }
        checkIfAllSelected();

        setStatus();
    }

    private void setStatus() {
        // The denominator is the adapter's full row list, not the filtered one.
        txtClients.setText(numSelected + " / " + adapterCRM.allClients.size() + " clients");

        if (numSelected > 0) {
            btnShowOnMap.setAlpha(1f);
        } else {
            btnShowOnMap.setAlpha(.6f);
        }
    }

    /**
     * With no visible rows, the loop never runs and the checkbox ends up checked.
     */
    private void checkIfAllSelected() {
        boolean isAllSelected = true;
        for (AdapterCRM.Client client : adapterCRM.currentClients) {
            if (!client.isSelected) {
                isAllSelected = false;
                break;
            }
        }
        cbToggleAll.setChecked(isAllSelected);
    }

    private void showClientsOnMap(List<AdapterCRM.Client> clients) {
        // Posted sticky before the dialog is shown, so a subscriber that registers later still
        // receives the list.
        Bus.postSticky(new ViewClientsOnMapEvent(clients));
        Fragments.dialog(
                new DialogMapCRM_(),
                "MapCRM"
        );
    }

    @Click({R.id.closeRight, R.id.closeRight2})
    protected void close() {
        // Pops the top child fragment (detail or new-client pane), re-allows adding, and hides
        // both overlays.
        getChildFragmentManager().popBackStack();
        canAddClient = true;
        overlay.setVisibility(View.INVISIBLE);
        overlay2.setVisibility(View.INVISIBLE);
    }

    public void onEventMainThread(Events.ClientCreated event) {
        final Client client = event.client;
        // The new row uses only the client's first phone, so the event's client must have at least
        // one phone, or next() throws NoSuchElementException.
        adapterCRM.allClients.add(new AdapterCRM.Client(client, client.phones.iterator().next()));
        adapterCRM.notifyDataSetChanged();
        getChildFragmentManager().popBackStack();
        canAddClient = true;
        overlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps repeated taps from stacking several new-client panes; close and the two client events
     * reset it.
     */
    private boolean canAddClient = true;
    private final View.OnClickListener addClient = view -> {
        if (canAddClient) {
            canAddClient = false;
            Fragment newClientFragment = FragmentNewClient_.builder()
                    .phoneNumber("")
                    .build();
            getChildFragmentManager().beginTransaction().add(R.id.rightPane, newClientFragment).addToBackStack(null).commit();
            overlay.setVisibility(View.VISIBLE);
        }
    };

    public void onEventMainThread(Events.ClientDataSelected event) {
        // Consumed here, so that the order screen does not take this client for its order later.
        Bus.removeSticky(event);
        // The row is built from the phone's owning client, with the chosen phone and address.
        final Client client = event.phone.client;
        adapterCRM.allClients.add(new AdapterCRM.Client(client, event.phone, event.address));
        adapterCRM.notifyDataSetChanged();
        getChildFragmentManager().popBackStack();
        canAddClient = true;
        overlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the content dialog, showing a live cost estimate while the user types; sending happens
     * on the positive button.
     */
    final void askForSmsContent() {

        final View view = LayoutInflater.from(app).inflate(R.layout.dialog_sms_content, null);

        final EditText editSmsContent = (EditText) view.findViewById(R.id.editSmsContent);
        editSmsContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editSmsContent.setLines(5);
        editSmsContent.setGravity(Gravity.TOP);
        editSmsContent.setBackgroundColor(Color.WHITE);
        editSmsContent.setPadding(10, 10, 10, 10);

        final TextView txtNumChar = (TextView) view.findViewById(R.id.txtNumChar);
        final TextView txtNumSMS = (TextView) view.findViewById(R.id.txtNumSMS);
        final View txtWarning1 = view.findViewById(R.id.txtWarning1);
        final View txtWarning2 = view.findViewById(R.id.txtWarning2);

        editSmsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int numChar = s.length();
                txtNumChar.setText(Integer.toString(numChar));
                // Estimate = ceil(chars / 160) × numSelected; 200 chars with 3 selected gives
                // ceil(1.25) = 2, so 6. It counts every selected row, including numbers the send
                // will skip.
                int numSMS = (int) Math.ceil(numChar / 160.0) * numSelected;
                txtNumSMS.setText(Integer.toString(numSMS));
                if (numSMS > numSMSAvailable) {
                    txtWarning1.setVisibility(View.VISIBLE);
                    txtWarning2.setVisibility(View.VISIBLE);
                } else {
                    txtWarning1.setVisibility(View.GONE);
                    txtWarning2.setVisibility(View.GONE);
                }
            }
        });

        new AlertDialog.Builder(app).setMessage("Veuillez entrer le contenu du SMS:").setView(view)
                .setPositiveButton("Envoyer", (dialog, whichButton) -> {
                    final String message = editSmsContent.getText().toString().trim();

                    if (!message.isEmpty()) {
                        final FirebasePCSMS sms = new FirebasePCSMS(message);

                        // Same per-message cost. Only selected French mobile numbers are added,
                        // and the loop stops at the first one that would exceed the balance: with
                        // a balance of 5 and a cost of 2, two numbers are added (4), and the third
                        // would make 6.
                        int numSMSForEachMessage = (int) Math.ceil(message.length() / 160.0);
                        int numTotalSMS = 0;

                        Log.msg("numSMSForEachMessage", numSMSForEachMessage);

                        for (AdapterCRM.Client client : adapterCRM.allClients) {
                            if (client.isSelected) {
                                if (isFrenchMobileNumber(client.phone)) {
                                    Log.msg("ok for", client.phone);
                                    numTotalSMS += numSMSForEachMessage;
                                    Log.msg("numTotalSMS", numTotalSMS, numSMSAvailable);
                                    if (numTotalSMS <= numSMSAvailable) {
                                        Log.msg("adding number");
                                        sms.addPhone(client.phone);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        // The count used from here on comes from sms.getNumSMS(), replacing the
                        // loop's running total.
                        numTotalSMS = sms.getNumSMS();
                        Log.msg("numTotalSMS", numTotalSMS);
                        if (numTotalSMS > 0) {
                            // Deducted locally before the push completes; the getNumSMS listener
                            // overwrites it when the server value changes.
                            numSMSAvailable -= numTotalSMS;
                            txtNumSMSAvailable.setText(Long.toString(numSMSAvailable));
                            sendSMS(sms);
                        } else {
                            Popup.dialog("SMS", "Aucun SMS n'a été envoyé.");
                        }

                    } else {
                        Popup.dialog("Envoi de SMS", "Veuillez saisir le message du SMS.", "OK", "Annuler", new Runnable() {
                            @Override
                            public void run() {
                                askForSmsContent();
                            }
                        });
                    }
                }).setNegativeButton("Annuler", null).show().setOnDismissListener(dialog -> {
            // Hides the soft keyboard whenever the content dialog closes, whichever button was
            // used.
            Utils.hideKeyboard(app);
        });
    }
}
