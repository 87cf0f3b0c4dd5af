/*
 * Main Android activity of the point-of-sale app. onCreate copies stored preferences into static
 * flags, initializes the shared helpers, loads the dashboard fragment, copies an employee's
 * permissions into State and binds the TCPServer service. Order lists come from WebserviceLocal
 * and, when enabled, WebserviceRemote; the dispatch callbacks hand them to the rest of the app as
 * sticky bus events. When displayAlloResto is on, logInAlloResto logs into a partner ordering API
 * on a background task and hands polling to networkHelper, and fetchOrders plays a sound for order
 * ids it has not seen. onStart and onStop pair up registration of the network helper, display,
 * cash drawer and bus, and onStart also signs in to Firebase.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.Color;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;
import com.fenrelia.digicaisse.database.Fidelity;
import com.fenrelia.digicaisse.database.ItemStock;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.network.Network;
import com.fenrelia.digicaisse.network.NetworkActivity;
import com.fenrelia.digicaisse.network.NetworkHelper;
import com.fenrelia.digicaisse.realm.AutoIncrementStore;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class Application extends NetworkActivity {
    public static final boolean MODE_SKIPTHELINE = false;
    public static final boolean PARADISE_SUSHI = false;
    public static final boolean BOULANGERIE_VIRY_CHATILLON = false;
    public static final boolean CHICKENBEEF = false;
    public static final boolean YUMMY_BAR = false;
    public static final boolean GIGI = false;
    /**
     * Length of two days in seconds (2*24*60*60 = 172800), subtracted from the current Unix time
     * in seconds to get the date_from of both order queries.
     */
    public static final long TWO_DAYS = 2 * 24 * 60 * 60;
    /**
     * Request bodies are static, so every instance of the activity shares them. The static block
     * fills date_to and accept, and onCreate adds date_from, so fetch() sends a complete query
     * only once onCreate has run.
     */
    private static final JSONObject getOrdersData = new JSONObject();
    private static final JSONObject getOnlineOrdersData = new JSONObject();
    /**
     * Global switches copied from preferences in onCreate; other classes read them statically, so
     * their values only hold once an Application has been created.
     */
    public static boolean IS_TABLETTO_SERVER, IS_TABLETTO_CLIENT, IS_REMOTE_DELIVERY_SERVER, IS_REMOTE_DELIVERY_CLIENT, MODULE_STOCKS, MODULE_CREDIT, WEIGHT_IN_KILOS;
    public static int APP_ID, STOCKS_AMOUNT_ALERT;
    public static String DEVICE_NAME;
    public static boolean LE_SPECIALE = false;

    public final Point screenSize = new Point();
    public NetworkHelper networkHelper;
    public ProgressDialog progressDialog;
    public FirebaseUser firebaseUser;

    public VFD vfd = new VFD();
    public CashDrawer cashDrawer;

    public TCPServer server;
    public TCPClient client;

    @Pref
    public Settings_ prefs;
    @OrmLiteDao(helper = DBHelper.class)
    public Dao<Fidelity, Integer> fidelityDAO;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Client, Integer> clientDAO;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Phone, Integer> phoneDAO;
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Employee, Integer> userDAO;
    public View btnGoHome;

    /**
     * Wall-clock milliseconds of the last ACTION_DOWN seen by dispatchTouchEvent.
     */
    public long lastTouchTime;

    public int lockScreenTimeout;
    private boolean willBeLockedAtResume;
    /**
     * Ids of online orders that were in COMMANDE_RECUE status in the previous dispatchOnlineOrders
     * response; only ids missing from this set trigger the sound or flash.
     */
    private final Set<String> currentReceivedOnlineOrders = new HashSet<>();
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private boolean tcpServerBound;
    /**
     * Static set of internalId values already seen from the partner API. logInAlloResto seeds it
     * and fetchOrders adds to it, so each order triggers the sound at most once per login.
     */
    private static final Set<String> currentOrders = new HashSet<>();

    static {
        try {
            // Integer.MAX_VALUE as date_to leaves the range open at the top. The online query
            // accepts one more status code than the local one; a JSONException here is swallowed.
            getOrdersData.put("date_to", Integer.MAX_VALUE);
            getOrdersData.put("accept", "0;1;2;4;5");
            getOnlineOrdersData.put("date_to", Integer.MAX_VALUE);
            getOnlineOrdersData.put("accept", "0;1;2;4;5;7");
        } catch (Exception e) {
        }
    }

    public Application() {
        super(R.layout.activity_application);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player exists only under these two preferences. Each later start() call sits behind
        // one of them: playSoundOnNewOnlineOrder in dispatchOnlineOrders, and displayAlloResto,
        // which gates logInAlloResto and therefore fetchOrders.
        if (prefs.playSoundOnNewOnlineOrder().get() || prefs.displayAlloResto().get()) {
            mediaPlayer = MediaPlayer.create(this, R.raw.new_order);
        }
        APP_ID = prefs.appId().get();
        MODULE_STOCKS = prefs.moduleStocks().get();
        // Stock data loads only when the module is enabled, which is why MODULE_STOCKS is set just
        // before.
        if (MODULE_STOCKS) ItemStock.LOAD();
        MODULE_CREDIT = prefs.moduleCredit().get();
        DEVICE_NAME = prefs.deviceName().get();

        STOCKS_AMOUNT_ALERT = prefs.stocksAmountAlert().get();

        if (prefs.screenRatio3by2().get()) {
            View rootView = findViewById(R.id.rootView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // On 3:2 screens the root view still fills the width and height but gets a 50dp bottom
            // margin.
            params.setMargins(0, 0, 0, Utils.dpToPx(this, 50));
            rootView.setLayoutParams(params);
        }
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        networkHelper = new NetworkHelper(this);

        // Inject go home button
        ViewGroup actionbarLeft = (ViewGroup) findViewById(R.id.actionbar).findViewById(R.id.left);
        // Inflated against the action bar's left group without being attached; clicking it pops
        // the top fragment through Fragments.
        btnGoHome = getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
        btnGoHome.setOnClickListener(v -> Fragments.pop());

        // Inject everything
        Fragments.init(this);
        Popup.init(this);
        Price.init(prefs.currency().get(), prefs.decimal().get(), prefs.defaultTax().get());
        Data.init(this);
        PrinterHelper.init(this, prefs);
        DialogCustomItem.injectCustomItems(this, prefs);
        OrdersManager.init(this);
        Color.inject(this);
        Printer.init(this);
        WebserviceRemote.init(this, prefs);

        // Data.businessName is read just below, so Data.init above must already have run.
        Crashlytics.setUserIdentifier(String.valueOf(prefs.appId().get()));
        Crashlytics.setUserName(Data.businessName);
        Crittercism.setUsername(Data.businessName);
        // Example: with the clock at 1,000,000,000 seconds, date_from becomes 999,827,200, so both
        // queries cover the last two days.
        long twoDaysAgo = (System.currentTimeMillis() / 1000) - TWO_DAYS;
        try {
            getOrdersData.put("date_from", twoDaysAgo);
            getOnlineOrdersData.put("date_from", twoDaysAgo);
        } catch (Exception e) {
        }
        // The local query's result goes to dispatchOrders.
        fetch();
        if (prefs.useLocalWebservice().get() && prefs.displayOnlineOrders().get()) {
            // The remote query runs only when both preferences are on, and its result goes to
            // dispatchOnlineOrders.
            WebserviceRemote.getAllOrders(networkHelper, getOnlineOrdersData.toString(), dispatchOnlineOrders);
        }

        Log.msg("WebserviceRemote ", getOnlineOrdersData);

        AutoIncrementStore.init(this);

        IS_TABLETTO_SERVER = prefs.tablettoServer().get();
        IS_REMOTE_DELIVERY_SERVER = prefs.remoteDeliveryServer().get();

        // A client flag needs both its preference and a non-empty server IP; with an empty IP the
        // device acts as neither kind of client.
        IS_TABLETTO_CLIENT = prefs.tablettoClient().get() && !prefs.tablettoServerIP().get().isEmpty();
        IS_REMOTE_DELIVERY_CLIENT = prefs.remoteDeliveryClient().get() && !prefs.remoteDeliveryServerIP().get().isEmpty();

        if (savedInstanceState == null) {
            // dashboardLoaded lets the catch block load the dashboard only if the SQLException
            // struck before the first load finished, so the dashboard is never loaded twice.
            boolean dashboardLoaded = false;
            try {
                Fragments.load(IS_TABLETTO_CLIENT ? new FragmentTablettoDashboard_() : new FragmentDashboard_(), "Dashboard");
                dashboardLoaded = true;
                // If the employee table has rows, the first employee whose type column is 0
                // supplies the current user's name and permissions; the super-admin flag is set to
                // false whenever such an employee is found.
                if (userDAO.countOf() != 0) {
                    Employee employee = userDAO.queryBuilder().where()
                            .eq("type", 0)
                            .queryForFirst();
                    if (employee != null) {
                        State.currentUserIsAdmin = employee.isAdmin();
                        State.currentUserName = employee.name;
                        State.currentUserIsSuperAdmin = false;
                        State.currentUserCanOpenCashDrawer = employee.canOpenCashDrawer;
                        State.currentUserCanUnlockAccess = employee.canUnlockAccess;
                        State.currentUserCanCancelOrder = employee.canCancelOrder;
                        State.currentUserCanAddDiscount = employee.canAddDiscount;
                        State.currentUserCanPrintAgain = employee.canPrintAgain;
                        State.currentUserCanRemoveItems = employee.canRemoveItems;
                    }
                }
            } catch (SQLException e) {
                if (!dashboardLoaded) Fragments.load(IS_TABLETTO_CLIENT ? new FragmentTablettoDashboard_() : new FragmentDashboard_(), "Dashboard");
                Crashlytics.logException(e);
                Crittercism.logHandledException(e);
                e.printStackTrace();
            }
        } else {
            // After a configuration change the fragments come back on their own, so only State is
            // restored.
            State.restore(savedInstanceState);
        }
        // Runs on both the fresh and the restored path.
        State.minFidelity = prefs.minFidelity().get();
        if (IS_TABLETTO_CLIENT) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Merci de patienter...");
        }
        if (IS_TABLETTO_CLIENT) {
            client = new TCPClient(prefs.tablettoServerIP().get());
        }
        if (IS_REMOTE_DELIVERY_CLIENT) {
            // If both client flags are true, this TCPClient replaces the one made for the tablet
            // server.
            client = new TCPClient(prefs.remoteDeliveryServerIP().get());
        }
        if (prefs.cashDrawerOnOxhoo().get()) {
            cashDrawer = new CashDrawer();
        }
        Intent intent = new Intent(this, TCPServer_.class);
        // The result is kept so onDestroy unbinds only a binding that was made; server stays null
        // until onServiceConnected fires.
        tcpServerBound = bindService(intent, TCPServerConnection, BIND_AUTO_CREATE);
        WEIGHT_IN_KILOS = prefs.weightInKilos().get();

        if (prefs.displayAlloResto().get()) {
            // The login and first fetch make blocking network requests, so they run through
            // BackgroundTask rather than on the UI thread.
            BackgroundTask.execute(logInAlloResto);
        }
    }

    /**
     * Sends the local orders query again with the date window fixed in onCreate; the result is
     * posted by dispatchOrders.
     */
    public void fetch() {
        WebserviceLocal.getAllOrders(this, getOrdersData.toString(), dispatchOrders);
    }

    @Override
    protected void onStart() {
        super.onStart();
        networkHelper.resume();
        vfd.register(prefs.vfdPort().get());
        vfd.clearAndDisplay(prefs.vfdMessage().get());
        if (cashDrawer != null) {
            cashDrawer.register();
        }
        Bus.register(this);
        // Null callbacks make this a silent sign-in with no follow-up action.
        signInFirebase(null, null);
    }

    /**
     * If Firebase already has a user, success runs at once and synchronously. Otherwise it signs
     * in with credentials built from preferences. On success it stores the device push token under
     * users/<uid>. On failure it tries to create the account and writes a new FirebasePCUser
     * there. error runs only when creation also fails, and a null callback is skipped.
     */
    public void signInFirebase(final Runnable success, final Runnable error) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        firebaseUser = auth.getCurrentUser();
        if (firebaseUser == null) {
            final String login = prefs.login().get() + "@accounts.example";
            final String pass = prefs.loginPassword().get() + "@accounts.example";

            auth.signInWithEmailAndPassword(login, pass)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.msg("A");
                            firebaseUser = auth.getCurrentUser();
                            Map<String, Object> map = new HashMap<>();
                            map.put("pushToken", FirebaseInstanceId.getInstance().getToken());
                            FirebaseDatabase.getInstance().getReference("users").child(firebaseUser.getUid()).updateChildren(map);
                            if (success != null) {
                                success.run();
                            }
                        } else {
                            // No account yet: create it
                            auth.createUserWithEmailAndPassword(login, pass)
                                    .addOnCompleteListener(task1 -> {
                                        if (task1.isSuccessful()) {
                                            Log.msg("B");
                                            firebaseUser = auth.getCurrentUser();
                                            FirebaseDatabase.getInstance().getReference("users").child(firebaseUser.getUid())
                                                    .setValue(new FirebasePCUser());
                                            if (success != null) {
                                                success.run();
                                            }
                                        } else if (error != null) {
                                            error.run();
                                        }
                                    });
                        }
                    });
        } else {
            if (success != null) {
                success.run();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (willBeLockedAtResume) {
            // Zeroing lastTouchTime makes the last touch look as old as possible.
            lastTouchTime = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is written before super so onCreate can read it back through State.restore.
        State.save(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Undoes onStart's registrations.
        Bus.unregister(this);
        networkHelper.pause();
        vfd.unregister();
        if (cashDrawer != null) {
            cashDrawer.unregister();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The binding exists from bindService on, whether or not the service has connected.
        if (tcpServerBound) {
            // The flag is cleared first so this block runs only once per binding.
            tcpServerBound = false;
            unbindService(TCPServerConnection);
        }
        TCPServerConnection = null;
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down events count, so a drag or long press is recorded as one touch at its start.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = System.currentTimeMillis();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        boolean pardon = false;
        // The fragment in R.id.main may consume the back press by returning true. Otherwise back
        // is passed on only when the back stack has entries, so at the root fragment back does
        // nothing instead of closing the activity.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main);
        if (currentFragment instanceof IBackCallback) {
            pardon = ((IBackCallback) currentFragment).onBackPressed();
        }
        if (!pardon && getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
    }

    public void lockIfInactivity(long elapsedRealtime) {

    }

    public void resetLockTimer() {

    }

    public void onEvent(Popup.Opened evt) {
    }

    public void onEvent(Popup.Closed evt) {
    }

    private final Runnable logInAlloResto = new Runnable() {
        @Override
        public void run() {

            JSONObject loginData = new JSONObject();
            try {
                loginData.put("login", prefs.alloRestoLogin().get());
                loginData.put("password", prefs.alloRestoPassword().get());
                loginData.put("gReCaptchaResponse", null);
            } catch (JSONException e) {
            }

            Network.Response loginResponse = Network.request("POST", "https://partner.just-eat.fr/api/login", loginData.toString());
            Log.msg("loginResponse");

            // Only the first restaurant's id is used. A JSONException from reading it is caught
            // below and ends the run without polling.
            if (loginResponse.isValidWithData()) {
                String token = loginResponse.data.optJSONObject("user").optString("token");
                try {
                    String restaurantId = loginResponse.data.optJSONArray("restaurants").getJSONObject(0).optString("id");
                    // Clearing the set and then seeding it with the orders already active means
                    // those orders never trigger the sound.
                    currentOrders.clear();

                    Network.Response firstDataFetch = Network.requestWithAuthorization("GET",
                            "https://partner.just-eat.fr/api/orders/notifiable?restaurantId=" + restaurantId, loginData.toString(), token);
                    Log.msg("firstDataFetch", firstDataFetch.data);
                    if (firstDataFetch.isValidWithData()) {
                        Log.msg("BBB");
                        JSONArray activeOrders = firstDataFetch.data.optJSONObject("orders").optJSONArray("active");
                        Log.msg("CCC");
                        for (int i = 0; i < activeOrders.length(); i++) {
                            JSONObject order = activeOrders.optJSONObject(i);
                            Log.msg("order", i, order);
                            currentOrders.add(order.optString("internalId"));
                        }
                    }

                    Log.msg("DDD");

                    // Hands the same GET to networkHelper with the token, fetchOrders as its
                    // callback and 30000 as its timing argument.
                    networkHelper.addNetworkRequestWithAuthorization("GET", "https://partner.just-eat.fr/api/orders/notifiable?restaurantId=" + restaurantId, null, 30000, fetchOrders, token);
                    Log.msg("after adding");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final Runnable lockApplication = new Runnable() {
        @Override
        public void run() {

        }
    };

    private final NetworkHelper.Callback fetchOrders = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            Log.msg("in fetch orders", data);
            String internalId;
            boolean notify = false;
            // Each active id missing from currentOrders is added and sets notify, so the sound
            // plays once per response however many ids are new. Example: with {a,b} stored, a
            // response listing a,b,c adds c and plays once; the next response with the same list
            // stays silent.
            JSONArray activeOrders = data.optJSONObject("orders").optJSONArray("active");
            for (int i = 0; i < activeOrders.length(); i++) {
                internalId = activeOrders.optJSONObject(i).optString("internalId");
                if (!currentOrders.contains(internalId)) {
                    notify = true;
                    currentOrders.add(internalId);
                }
            }
            if (notify) {
                mediaPlayer.start();
            }
            Log.msg("haha");
            return false;
        }
    };

    private final NetworkHelper.Callback dispatchOrders = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            // Posting it sticky lets subscribers that register later still receive the latest
            // local data.
            Bus.postSticky(new Events.DataRefreshed(data));
            return false;
        }
    };

    private final NetworkHelper.Callback dispatchOnlineOrders = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            Log.msg("orders found", data);
            Bus.postSticky(new Events.OnlineDataRefreshed(data));
            // The refresh event is posted before this check, so it goes out even when neither
            // alert is enabled.
            if (!prefs.playSoundOnNewOnlineOrder().get() && !prefs.flashOnNewOnlineOrder().get()) {
                return false;
            }

            // Notify for new online orders
            JSONObject order;
            // Keys are order ids. The first received-status id absent from the previous set fires
            // at most one sound and one flash, then the loop stops.
            Iterator<String> orderIdsIterator = data.keys();
            while (orderIdsIterator.hasNext()) {
                String orderId = orderIdsIterator.next();
                order = data.optJSONObject(orderId);
                if (OrderStatus.get(order) == OrderStatus.COMMANDE_RECUE && !currentReceivedOnlineOrders.contains(orderId)) {
                    if (prefs.playSoundOnNewOnlineOrder().get()) {
                        mediaPlayer.start();
                    }
                    if (prefs.flashOnNewOnlineOrder().get()) {
                        Bus.post(new FragmentNotification.NewOrderEvent());
                    }
                    break;
                }
            }
            // The set is rebuilt from scratch, so an order that leaves received status is dropped
            // and would alert again if it returned to it.
            currentReceivedOnlineOrders.clear();
            orderIdsIterator = data.keys();
            while (orderIdsIterator.hasNext()) {
                String orderId = orderIdsIterator.next();
                order = data.optJSONObject(orderId);
                if (OrderStatus.get(order) == OrderStatus.COMMANDE_RECUE) {
                    currentReceivedOnlineOrders.add(orderId);
                }
            }
            return false;
        }
    };

    /**
     * Not final so onDestroy can drop it after unbinding; server is set only while the service is
     * connected.
     */
    private ServiceConnection TCPServerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TCPServer.TCPServerBinder binder = (TCPServer.TCPServerBinder) service;
            server = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            server = null;
        }
    };
}
