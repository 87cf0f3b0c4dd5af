/*
 * Runs a settings screen of import and export actions. It pulls web orders into the local order
 * table and loads clients from two CSV layouts in the downloads folder. It exports statistics,
 * orders and clients through CSVExport, copies the database file in and out, and saves or restores
 * shared preferences as one serialized map. Each click handler runs on its own. The only state
 * they share is the host activity, cast to Application in onCreate, and one progress dialog that
 * the web-order and CSV imports show before their work and hide on the UI thread when it ends.
 */
package com.fenrelia.digicaisse.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.opencsv.CSVReader;
import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.BackgroundTask;
import com.fenrelia.digicaisse.CSVExport;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.NetworkFragment;
import com.fenrelia.digicaisse.OrderStatus;
import com.fenrelia.digicaisse.OrdersManager;
import com.fenrelia.digicaisse.Popup;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.State;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.WebserviceRemote;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.database.ZTicket;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_import_export)
public class FragmentImportExport extends NetworkFragment {
    /**
     * The host activity, cast in onCreate. It serves as the Context, posts work to the UI thread,
     * gives access to app.prefs and is finished after a database import. Every handler needs
     * onCreate to have run first.
     */
    Application app;
    /**
     * Built once in onCreate and reused by importWebOrders and both CSV imports through show and
     * hide. exportStatsOnline builds its own local dialog instead.
     */
    ProgressDialog progressDialog;

    /**
     * Column positions: ID_CLIENT and ADDRESSES index clients.csv rows, while NOM and TEL index
     * drink.csv rows.
     */
    private final static int ID_CLIENT = 0;
    private final static int NOM = 1;
    private final static int TEL = 2;
    private final static int ADDRESSES = 3;

    /**
     * More column positions. PHONE, NAME and EMAIL index clients.csv, and the address columns from
     * NUMVOIE to CODE2 index the semicolon-separated drink.csv.
     */
    private final static int ID_APP = 1;
    private final static int VOIE = 4;
    private final static int ADR1 = 5;
    private final static int VILLE = 8;
    private final static int PHONE = 2;
    private final static int NAME = 4;
    private final static int EMAIL = 5;
    private final static int CODEP = 7;
    private final static int DIGICODE = 11;
    private final static int INTERPH = 21;
    private final static int ESCALIER = 10;
    private final static int PORTE = 18;
    private final static int ETAGE = 12;
    private final static int BATIMENT = 9;
    private final static int NUMVOIE = 3;
    private final static int OBS1 = 19;
    private final static int STE = 20;
    private final static int CODE2 = 22;

    /**
     * Class names that openPreferencesStream lets through: the map and set types, String and the
     * boxed scalar types. Number is listed because the boxed numeric classes extend it, and
     * reading one of them also resolves its superclass descriptor.
     */
    private final static Set<String> PREFERENCE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float"
    ));

    /**
     * Overrides resolveClass, so every class descriptor in the stream, nested values included, is
     * checked by name before it is loaded. A name outside PREFERENCE_CLASSES makes readObject
     * throw InvalidClassException, which importPreferences catches along with any other Exception.
     */
    private static ObjectInputStream openPreferencesStream(File file) throws IOException {
        return new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!PREFERENCE_CLASSES.contains(name)) {
                    throw new InvalidClassException(name, "Unexpected class in preferences file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * The cast ties this fragment to the Application activity. The dialog is indeterminate because
     * none of the imports reports how far it has got.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();

        progressDialog = new ProgressDialog(app);
        progressDialog.setMessage("Import en cours...");
        progressDialog.setIndeterminate(true);
    }

    /**
     * Runs after the layout is inflated. For users who are not super admin nothing is changed, so
     * these views keep whatever visibility the layout gives them.
     */
    @AfterViews
    protected void init() {
        if (State.currentUserIsSuperAdmin && getView() != null) {
            getView().findViewById(R.id.llSuperAdmin).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnDeleteOrders).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btnDeleteOrders).setOnClickListener(v -> {
                // After confirmation, empties the order and Z-ticket tables, then sets both
                // counters back to 1. If clearing throws, the catch skips the counter reset, and a
                // failure on the second table comes after the first is already cleared.
                Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer toutes les commandes?", "Valider", "Annuler", () -> {
                    DBHelper helper = DBHelper.getHelper(app);
                    try {
                        TableUtils.clearTable(helper.getConnectionSource(), DBEntryOrder.class);
                        TableUtils.clearTable(helper.getConnectionSource(), ZTicket.class);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
                        SharedPreferences.Editor editor = prefs.edit();

                        // Reset the last ID
                        editor.putInt("idLocal", 1);
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        editor.putInt("zCaisseNumber", 1);
                        editor.apply();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                });
            });
        }
    }

    /**
     * Fetches all orders through WebserviceRemote with an empty second argument. Each order is
     * then inserted into the local order table in the order that OrdersManager.sortOrders returns,
     * and the callback returns true on every path.
     */
    @Click(R.id.btnImportWebOrders)
    protected void importWebOrders() {
        progressDialog.show();
        WebserviceRemote.getAllOrders(networkHelper, "", new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject response) {
                try {
                    Dao<DBEntryOrder, Integer> ordersDao = DBHelper.getHelper(app).getOrdersDao();
                    List<JSONObject> orders = OrdersManager.sortOrders(response);
                    for (JSONObject order : orders) {
                        // optLong gives 0 when order_time or order_ready is missing, so such
                        // orders are stored with 0 instead of failing. The whole order JSON text
                        // is stored next to these extracted fields.
                        long time = order.optLong("order_time");
                        int status = OrderStatus.get(order).code;
                        long ready = order.optLong("order_ready");
                        DBEntryOrder dbEntryOrder = new DBEntryOrder(order.toString(), time, status, app.prefs.appId().get());
                        dbEntryOrder.ready = ready;
                        // ORMLite create returns the number of rows inserted, 1 on success. An
                        // SQLException ends the loop, so orders after the failing one are not
                        // stored, but the dialog is still hidden.
                        int creationStatus = ordersDao.create(dbEntryOrder);
                        if (creationStatus != 1) {
                        }
                    }
                } catch (SQLException e) {
                    // Failures are sent to both crash-reporting libraries and printed. The user
                    // sees no message.
                    Crashlytics.logException(e);
                    Crittercism.logHandledException(e);
                    e.printStackTrace();
                }
                // The hide is posted to the UI thread because it is called from the network
                // callback. Hiding rather than dismissing keeps the shared dialog ready for the
                // next import.
                app.runOnUiThread(() -> progressDialog.hide());
                return true;
            }
        });
    }

    /**
     * Reads clients.csv from the public downloads folder in a background task. For each usable row
     * it creates or updates a client, then adds a mobile phone and every address listed in the
     * row's JSON column.
     */
    @Click(R.id.btnImportClientsCSV)
    protected void importClientsCSV() {
        // On API 23 and later, asks for storage permission when it is not granted (0 is
        // PERMISSION_GRANTED), using request code 666. The request is answered later, so the read
        // below goes ahead in the same call without waiting.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ActivityCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != 0) {
                ActivityCompat.requestPermissions(app, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 666);
            }
        }

        Log.msg("Allo?");
        DBHelper helper = DBHelper.getHelper(app);
        try {
            Dao<Client, Integer> clientDao = helper.getClientDao();
            Dao<Address, Integer> addressDao = helper.getAddressDao();
            Dao<Phone, Integer> phoneDao = helper.getPhoneDao();
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The file name is fixed, and the only feedback for a missing file is the toast below.
            final File file = new File(sdCard, "clients.csv");
            Log.msg("file.exists?", file.exists());
            if (!file.exists()) {
                Popup.toast("Le fichier 'clients.csv' n'existe pas dans le dossier de téléchargement.");
            } else {
                progressDialog.show();
                try {
                    // The reader is opened on the UI thread, so a missing file is caught here and
                    // the dialog is hidden at once. Parsing and database writes happen in the
                    // background task, which closes the reader and posts the hide when it
                    // finishes.
                    final FileReader fileReader = new FileReader(file);
                    BackgroundTask.execute(() -> {
                        CSVReader reader = new CSVReader(fileReader);
                        String[] line;
                        int lines = 0;
                        try {
                            while ((line = reader.readNext()) != null) {
                                // The first two lines are skipped as headers: lines is 0 and then
                                // 1 for them, and the test fails from the third line on. Rows with
                                // fewer than six fields (EMAIL is index 5) or a non-numeric first
                                // column are skipped without notice.
                                if (lines++ < 2) continue;
                                if (line.length <= EMAIL) continue;
                                int idClient;
                                try {
                                    idClient = Integer.parseInt(line[ID_CLIENT]);
                                } catch (NumberFormatException e) {
                                    continue;
                                }
                                String phone = line[PHONE];
                                String addressesJSON = line[ADDRESSES];
                                String name = line[NAME];
                                String email = line[EMAIL];

                                try {
                                    // The id from the file goes into the client. Phone and address
                                    // rows use plain create, so each successful createOrUpdate,
                                    // updates included, adds another phone and more address rows.
                                    Client client = new Client(idClient, name, "", email, false);

                                    Dao.CreateOrUpdateStatus status = clientDao.createOrUpdate(client);
                                    if (status.isCreated() || status.isUpdated()) {
                                        Phone phoneEntry = new Phone(phone, "Portable", client);
                                        phoneDao.create(phoneEntry);

                                        try {
                                            // The addresses column must hold a JSON array of
                                            // objects decoded by Address.fromJSON2. A malformed
                                            // array or element stops adding addresses for that row
                                            // only, and addresses already written stay.
                                            JSONArray addressesArray = new JSONArray(addressesJSON);
                                            for (int i = 0; i < addressesArray.length(); i++) {
                                                JSONObject addressJSON = addressesArray.getJSONObject(i);
                                                Address address = Address.fromJSON2(addressJSON);
                                                address.client = client;
                                                addressDao.create(address);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (SQLException e) {
                                    Crashlytics.logException(e);
                                    Crittercism.logHandledException(e);
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                            Crittercism.logHandledException(e);
                            e.printStackTrace();
                        }
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        app.runOnUiThread(() -> progressDialog.hide());
                    });
                } catch (FileNotFoundException e) {
                    progressDialog.hide();
                    Crashlytics.logException(e);
                    Crittercism.logHandledException(e);
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
    }

    /**
     * Imports the semicolon-separated drink.csv from the downloads folder, inserting one client
     * per row with one address and one mobile phone. Rows are always inserted with create and
     * never matched against existing clients.
     */
    @Click(R.id.btnImportDrinkClientsCSV)
    protected void importDrinkClients() {
        DBHelper helper = DBHelper.getHelper(app);
        try {
            Dao<Client, Integer> clientDao = helper.getClientDao();
            Dao<Address, Integer> addressDao = helper.getAddressDao();
            Dao<Phone, Integer> phoneDao = helper.getPhoneDao();
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File file = new File(sdCard, "drink.csv");
            if (!file.exists()) {
                Popup.toast("Le fichier 'drink.csv' n'existe pas dans le dossier de téléchargement.");
            } else {
                try {
                    final FileReader fileReader = new FileReader(file);
                    // The dialog is shown only after the file opens, so a FileNotFoundException
                    // leaves no dialog to hide.
                    progressDialog.show();
                    BackgroundTask.execute(() -> {
                        CSVReader reader = new CSVReader(fileReader, ';');
                        try {
                            String[] line;
                            int lines = 0;
                            while ((line = reader.readNext()) != null) {
                                // The same two header lines are skipped. A row needs at least 23
                                // fields because CODE2, at index 22, is the highest column read.
                                if (lines++ < 2) continue;
                                if (line.length <= CODE2) continue;

                                // The name column is split on single spaces. The first token
                                // becomes the last name, the second the first name, and any
                                // further tokens are dropped, e.g. "DUPONT Jean Marie" gives last
                                // name DUPONT and first name Jean.
                                String nom[] = line[NOM].split(" ");

                                String lastName = nom[0];
                                String firstName = "";
                                if (nom.length > 1)
                                    firstName = nom[1];

                                try {
                                    Client client = new Client(firstName, lastName, "", false);

                                    int status = clientDao.create(client);
                                    // Address and phone are added only when create reports exactly
                                    // one inserted row.
                                    if (status == 1) {
                                        Address address;
                                        // Number, street and address-line columns are joined with
                                        // single spaces, so empty columns leave extra spaces in
                                        // the street line.
                                        String addr = line[NUMVOIE] + " " + line[VOIE] + " " + line[ADR1];
                                        String postalCode = line[CODEP];
                                        String city = line[VILLE];
                                        String digicode = line[DIGICODE];
                                        String interphone = line[INTERPH];
                                        String building = line[BATIMENT];
                                        String staircase = line[ESCALIER];
                                        String floor = line[ETAGE];
                                        String appartment = line[PORTE];
                                        String company = line[STE];

                                        // Comments combine OBS1 and CODE2. Both present gives
                                        // "OBS1: x; Code 2: y", only one gives that part alone,
                                        // and neither leaves an empty string.
                                        String comments = "";
                                        if (!line[OBS1].isEmpty()) {
                                            comments += "OBS1: " + line[OBS1];
                                            if(!line[CODE2].isEmpty()) {
                                                comments += "; Code 2: " + line[CODE2];
                                            }
                                        }
                                        else if(!line[CODE2].isEmpty()) {
                                            comments += "Code 2: " + line[CODE2];
                                        }
                                        address = new Address(addr, postalCode, city, digicode, interphone, building, staircase, floor, appartment, company, comments, client);
                                        addressDao.create(address);

                                        Phone phoneEntry = new Phone(line[TEL], "Portable", client);
                                        phoneDao.create(phoneEntry);
                                    }
                                } catch (SQLException e) {
                                    Crashlytics.logException(e);
                                    Crittercism.logHandledException(e);
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                            Crittercism.logHandledException(e);
                            e.printStackTrace();
                        }
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        app.runOnUiThread(() -> progressDialog.hide());
                    });
                } catch (FileNotFoundException e) {
                    Crashlytics.logException(e);
                    Crittercism.logHandledException(e);
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }

    }

    /**
     * Asks for a month and a year in a dialog, then runs CSVExport.exportStats on OK. The export
     * is called from the dialog's click callback, on the UI thread.
     */
    @Click(R.id.btnExportStats)
    protected void exportStats() {
        ArrayAdapter<CharSequence> adapterMonth = ArrayAdapter.createFromResource(app, R.array.months, android.R.layout.simple_spinner_item);
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerMonth = new Spinner(app);
        spinnerMonth.setAdapter(adapterMonth);

        ArrayAdapter<CharSequence> adapterYear = ArrayAdapter.createFromResource(app, R.array.years, android.R.layout.simple_spinner_item);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerYear = new Spinner(app);
        spinnerYear.setAdapter(adapterYear);
        // The position is the current year minus 2015, so a year three after 2015 selects position
        // 3. It lands on the right entry only if R.array.years lists consecutive years starting at
        // 2015.
        spinnerYear.setSelection(new DateTime().getYear() - 2015);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Utils.dpToPx(app, 20);
        params.bottomMargin = params.topMargin;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerYear.setLayoutParams(params);

        LinearLayout ll = new LinearLayout(app);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(Utils.dpToPx(app, 10), Utils.dpToPx(app, 10), Utils.dpToPx(app, 10), Utils.dpToPx(app, 10));
        ll.addView(spinnerMonth);
        ll.addView(spinnerYear);

        AlertDialog.Builder alert = new AlertDialog.Builder(app);
        alert.setTitle("Choisissez le mois et l'année")
                .setView(ll)
                .setPositiveButton("OK", (dialogInterface, which) -> {
                    // Spinner positions start at zero, so adding 1 gives months 1 to 12 when
                    // R.array.months is in calendar order. The year item is parsed as an integer,
                    // so R.array.years must hold plain numeric strings.
                    int monthOfYear = spinnerMonth.getSelectedItemPosition() + 1;
                    int year = Integer.parseInt((String) spinnerYear.getSelectedItem());
                    Log.msg("monthofyear", monthOfYear);
                    Log.msg("year", year);
                    CSVExport.exportStats(year, monthOfYear, app);
                }).show();
    }

    @Click(R.id.btnExportOrders)
    protected void exportOrders() {
        // Both range bounds are fixed here, and nothing the user enters changes them.
        CSVExport.exportOrders(app, 1448970541L, 1451659683L);
    }

    @Click(R.id.btnExportClients)
    protected void exportClients() {
        // The client export is left entirely to CSVExport.
        CSVExport.exportClients(app);
    }

    /**
     * Replaces the app's data.db with a file the user names in the downloads folder. The current
     * database is first copied there as procaisse_temp.db, then the user is asked to restart.
     */
    @Click(R.id.btnImportDB)
    protected void importDB() {
        final EditText input = new EditText(app);
        input.setText("procaisse_autosave1.db");

        AlertDialog.Builder alert = new AlertDialog.Builder(app);
        alert.setTitle("Import de la base de données");
        alert.setMessage("Veuillez indiquer le nom du fichier:");
        alert.setView(input);

        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            String filename = input.getText().toString().trim();
            // Permissions are requested with code 200, but the copy below runs in the same
            // callback without waiting for the answer. If the named file does not exist, OK does
            // nothing visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                app.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 200);
            }
            File input2 = new File(downloadDir, filename);
            if (input2.exists()) {
                // The current database is copied out before it is overwritten, so the previous
                // data remains in downloads under a fixed name that each import overwrites.
                File originalDB = app.getDatabasePath("data.db");
                File downloadTemp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Utils.copyFile(originalDB, new File(downloadTemp, "procaisse_temp.db"));
                Utils.copyFile(input2, originalDB);

                // The dialog's only button finishes the activity, so the next launch opens the
                // copied file.
                Popup.dialog("Import terminé", "Il est nécessaire de redémarrer la caisse. Appuyer sur fermer puis relancer la caisse.", "Fermer", null, () -> {
                    app.finish();
                });
            }
        });

        alert.setNegativeButton("Annuler", null);

        alert.show();
    }

    /**
     * Copies data.db to the downloads folder under a name the user can edit, prefilled with
     * today's date as yyyy_MM_dd. Nothing happens when the database file is missing, and
     * FileUtils.copyFile overwrites a file of the same name.
     */
    @Click(R.id.btnExportDB)
    protected void exportDB() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.FRANCE);

        final EditText input = new EditText(app);
        input.setText("procaisse_" + dateFormat.format(new Date()) + ".db");

        AlertDialog.Builder alert = new AlertDialog.Builder(app);
        alert.setTitle("Export de la base de données");
        alert.setMessage("Veuillez indiquer le nom du fichier:");
        alert.setView(input);

        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            File input1 = app.getDatabasePath("data.db");
            if (input1.exists()) {

                String filename = input.getText().toString().trim();
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                File output = new File(downloadDir, filename);
                try {
                    FileUtils.copyFile(input1, output);
                } catch (IOException e) {
                    e.printStackTrace();
                    Popup.toast("Erreur lors de l'export de la base de données.");
                }
            }
        });

        alert.setNegativeButton("Annuler", null);

        alert.show();
    }

    /**
     * Restores preferences from a serialized map in the downloads folder. The editor is cleared
     * first, so keys missing from the file are removed once apply runs.
     */
    @Click(R.id.btnImportPreferences)
    protected void importPreferences() {
        final EditText input = new EditText(app);
        input.setText("procaisse.prefs");

        AlertDialog.Builder alert = new AlertDialog.Builder(app);
        alert.setTitle("Import des paramètres");
        alert.setMessage("Veuillez indiquer le nom du fichier:");
        alert.setView(input);

        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String filename = input.getText().toString().trim();

            File input1 = new File(downloadDir, filename);
            if (input1.exists()) {
                ObjectInputStream input2 = null;
                try {
                    input2 = openPreferencesStream(input1);
                    // clear is called before readObject, but nothing is stored until apply. Any
                    // read failure or disallowed class therefore leaves the current preferences as
                    // they were.
                    SharedPreferences.Editor prefEdit = app.prefs.getSharedPreferences().edit();
                    prefEdit.clear();
                    @SuppressWarnings("unchecked")
                    Map<String, ?> entries = (Map<String, ?>) input2.readObject();
                    for (Map.Entry<String, ?> entry : entries.entrySet()) {
                        Object v = entry.getValue();
                        String key = entry.getKey();

                        // Each value is written back with the put method for its boxed type.
                        // Values of any other type, such as string sets, match no branch and are
                        // not restored.
                        if (v instanceof Boolean)
                            prefEdit.putBoolean(key, (Boolean) v);
                        else if (v instanceof Float)
                            prefEdit.putFloat(key, (Float) v);
                        else if (v instanceof Integer)
                            prefEdit.putInt(key, (Integer) v);
                        else if (v instanceof Long)
                            prefEdit.putLong(key, (Long) v);
                        else if (v instanceof String)
                            prefEdit.putString(key, ((String) v));
                    }
                    prefEdit.apply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The stream is closed in finally, so it is released whether the restore
                    // worked or threw.
                    try {
                        if (input2 != null) {
                            input2.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        alert.setNegativeButton("Annuler", null);

        alert.show();
    }

    /**
     * Writes the map from getAll as one Java-serialized object to the named file in downloads, in
     * the form that importPreferences reads back with readObject.
     */
    @Click(R.id.btnExportPreferences)
    protected void exportPreferences() {
        final EditText input = new EditText(app);
        input.setText("procaisse.prefs");

        AlertDialog.Builder alert = new AlertDialog.Builder(app);
        alert.setTitle("Export des paramètres");
        alert.setMessage("Veuillez indiquer le nom du fichier:");
        alert.setView(input);

        alert.setPositiveButton("Ok", (dialog, whichButton) -> {
            String filename = input.getText().toString().trim();
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            File output = new File(downloadDir, filename);
            ObjectOutputStream output2 = null;
            try {
                output2 = new ObjectOutputStream(new FileOutputStream(output));
                output2.writeObject(app.prefs.getSharedPreferences().getAll());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (output2 != null) {
                        output2.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Annuler", null);

        alert.show();
    }

    /**
     * Runs CSVExport.exportOpenOrders2 in a background task. It uses its own local dialog, which
     * hides the field of the same name, and dismisses it at the end because this dialog is not
     * reused.
     */
    @Click(R.id.btnExportStatsOnline)
    protected void exportStatsOnline() {
        final ProgressDialog progressDialog = new ProgressDialog(app);
        progressDialog.setMessage("Merci de patienter...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        BackgroundTask.execute(() -> {
            CSVExport.exportOpenOrders2(app, false);
            app.runOnUiThread(() -> progressDialog.dismiss());
        });
    }
}
