/*
 * Shows one online order in a dialog and lets staff accept, cancel, take payment for or reprint
 * it. init fills the views from the Order argument, and it picks which buttons show from the
 * order's status, its ready time and whether any payment amount is nonzero. For delivery orders it
 * asks MapsUtils for a route; the onEventMainThread handlers receive the result while the fragment
 * is started. Accept and cancel send a status change to the web service, with an email request
 * sent first unless Application.APP_ID is 139. On success they post StatusChanged and dismiss.
 * Payment goes through DialogPayin, and onPayValidated uploads the amounts and marks the order
 * finished.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterOnlineOrder;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.Ingredient;
import com.fenrelia.digicaisse.basket.ItemMenu;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Option;
import com.fenrelia.digicaisse.basket.OptionChoice;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntArrayRes;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.dialog_online_order)
@SuppressWarnings("FieldCanBeLocal")
public class DialogOnlineOrder extends BaseDialogFragment {

    /**
     * Every view and request reads this order; accept and onPayValidated also write its ready and
     * payment fields in place before posting it in StatusChanged events or uploading it.
     */
    @FragmentArg
    protected Order order;
    @ViewById
    protected TextView txtOrderType;
    @ViewById
    protected TextView txtDeliveryTime;
    @ViewById
    protected TextView txtNumOrder;
    @ViewById
    protected TextView txtClientName;
    @ViewById
    protected TextView txtClientPhone;
    @ViewById
    protected TextView txtTime;
    @ViewById
    protected TextView txtTotal;
    @ViewById
    protected TextView txtPayment;
    @ViewById
    protected View route;
    @ViewById
    protected ViewGroup llAddressLines;
    @ViewById
    protected ViewGroup llOrderDetail;
    @ViewById
    protected Spinner spinDrivingTime;
    @ViewById
    protected View llDrivingTime;
    @ViewById
    protected View llDeliveryData;
    @ViewById
    protected Spinner spinCookingTime;
    @ViewById
    protected View llCookingTime;

    @ViewById
    protected View llButtons;
    @ViewById
    protected TextView btnAccept;
    @ViewById
    protected TextView btnCancel;

    /**
     * Indexed by the selected position of the cooking and driving spinners, which both use the
     * R.array.cookingTime adapter, so the two arrays must stay the same length and order. Entries
     * are added as seconds and later multiplied by 1000.
     */
    @IntArrayRes
    protected int[] timeOffsets;

    @SystemService
    protected LayoutInflater inflater;

    @ViewById
    protected View imgNavigation;
    /**
     * Credit-note amount returned by the payment dialog under the key avoirToPrint.
     */
    long avoirToPrint;
    /**
     * Shown while the paid order is uploaded and dismissed from the updateOrder success callback.
     */
    ProgressDialog progressDialog;
    /**
     * Passed to MapsUtils.getDirection together with the customer address when a delivery route is
     * requested.
     */
    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<com.fenrelia.digicaisse.database.Address, Integer> addressDAO;

    /**
     * Dialog size, computed once in onStart as 90% of the screen and reused on later starts.
     */
    private int width;
    private int height;
    /**
     * Prints the day for orders that are neither today nor tomorrow, always in the Europe/Paris
     * zone; it is static, so all instances share it.
     */
    private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy").withZone(DateTimeZone.forID("Europe/Paris"));

    /**
     * The host activity, cast in onCreate; the dialog must be shown from an Application activity
     * or that cast fails.
     */
    Application app;
    protected NetworkHelper networkHelper;
    /**
     * Created while the fragment is constructed, so it posts to that thread; onPayValidated and
     * its upload callback both run their work through it.
     */
    protected final Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is needed here because the progress dialog is built with it as context
        // before any view exists.
        app = (Application) getActivity();
        progressDialog = new ProgressDialog(app);
        progressDialog.setMessage("Merci de patienter...");
        progressDialog.setIndeterminate(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onCreate, but always before onResume, which calls resume on
        // it; onPause pauses it before the fragment itself pauses.
        networkHelper = new NetworkHelper(app);
    }

    @Override
    public void onResume() {
        super.onResume();
        networkHelper.resume();
    }

    @Override
    public void onPause() {
        networkHelper.pause();
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why the
        // title is removed here and not in init.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @AfterViews
    protected void init() {

        // ----  boutons
        if (order.status == OrderStatus.COMMANDE_ANNULEE) {
            llButtons.setVisibility(View.GONE);
        }
        // Only a freshly received order keeps the accept button bound to accept(). For other
        // statuses, a ready time in the future keeps the cancel button (relabelled) and offers
        // payment if the order is unpaid. A past ready time hides cancel and cooking time, and
        // then shows either payment or no buttons at all. An ASAP order (ready 0) becomes
        // DateTime(0), which is in the past, so it takes the second path.
        if (order.status != OrderStatus.COMMANDE_RECUE) {
            btnAccept.setVisibility(View.GONE);
            DateTime orderTime = new DateTime(order.ready);
            if (orderTime.isAfterNow()) {
                btnCancel.setText("Annuler");
                // All six payment amounts at zero is the test for an unpaid order; the same test
                // is repeated in the past-time branch.
                if (order.cash == 0 && order.cb == 0 && order.tr == 0 && order.avoir == 0 && order.check == 0 && order.credit == 0) {
                    btnAccept.setVisibility(View.VISIBLE);
                    btnAccept.setText("Encaisser");
                    // The payment dialog takes a single payment and reports back through
                    // onPayValidated.
                    btnAccept.setOnClickListener(v -> Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).callback(onPayValidated).build(), "payin"));
                }
            } else {
                btnCancel.setVisibility(View.GONE);
                llCookingTime.setVisibility(View.GONE);
                if (order.cash == 0 && order.cb == 0 && order.tr == 0 && order.avoir == 0 && order.check == 0 && order.credit == 0) {
                    btnAccept.setVisibility(View.VISIBLE);
                    btnAccept.setText("Encaisser");
                    btnAccept.setOnClickListener(v -> Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).callback(onPayValidated).build(), "payin"));
                } else {
                    llButtons.setVisibility(View.GONE);
                }
            }
        }

        //---- infos commande
        txtNumOrder.setText("Commande N°" + order.id);
        // A ready value of 0 marks an "as soon as possible" order. The same test decides below
        // whether the time spinners appear and whether accept computes an offset.
        if (order.ready == 0) {
            txtTime.setText("Dès que possible");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Prévu ");
            DateTime now = new DateTime();
            DateTime orderTime = new DateTime(order.ready);
            // Days are compared by year and day-of-year in the default zone. For example, now on
            // 31 December and an order on 1 January are not the same day, but match the tomorrow
            // test, because plusDays(1) moves the year too.
            boolean isToday = orderTime.getYear() == now.getYear() && orderTime.getDayOfYear() == now.getDayOfYear();
            if (isToday) {
                sb.append("aujourd'hui");
            } else {
                DateTime tomorrow = now.plusDays(1);
                boolean isTomorrow = orderTime.getYear() == tomorrow.getYear() && orderTime.getDayOfYear() == tomorrow.getDayOfYear();
                if (isTomorrow) {
                    sb.append("demain");
                } else {
                    sb.append("le ").append(dateFormatter.print(orderTime));
                }
            }
            // The time of day comes from the list adapter's formatter, so the dialog and the order
            // list show times the same way.
            sb.append(" à ").append(AdapterOnlineOrder.dateFormatter.print(orderTime));
            txtTime.setText(sb);
        }
        txtOrderType.setText(order.type.name);
        txtClientName.setText(order.customerName);
        txtClientPhone.setText(order.customerPhone);

        // delivery address
        if (order.type == OrderType.COMMANDE_A_LIVRER) {
            // Only delivery orders show a payment method and address. Each address line is
            // inflated separately, and lines starting with "Autre:" may wrap over several lines.
            txtPayment.setText(order.payment.shortName);
            llDeliveryData.setVisibility(View.VISIBLE);
            for (String addressLine : order.customerAddress.asLines()) {
                TextView tv = (TextView) inflater.inflate(R.layout.address_line, llAddressLines, false);
                tv.setText(addressLine);
                if (addressLine.startsWith("Autre:")) {
                    tv.setSingleLine(false);
                }
                llAddressLines.addView(tv);
            }
            // The route starts from the shop's coordinates in Data. Its result is handled by the
            // DirectionSucceeded and DirectionFailed event methods below, once the fragment is
            // registered on the bus.
            LatLng ll = new LatLng(Data.latitude, Data.longitude);
            MapsUtils.getDirection(addressDAO, ll, order.customerAddress);
        } else {
            txtPayment.setText("- - -");
        }

        // order details
        for (BaseItem bi : order.items) {
            if (bi instanceof ItemSimple) {
                ItemSimple item = (ItemSimple) bi;
                if (item.notes != null) {
                    View content = createItemView(item);
                    llOrderDetail.addView(content);
                }
            }
        }
        txtTotal.setText(Price.format(order.jsonTotalPrice) + Price.CURRENCY);

        // The time spinners are offered only for ASAP orders. Both share one adapter, restore the
        // last positions from prefs and save every new choice, so the next order starts from the
        // same values.
        if (order.ready == 0) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(app, R.array.cookingTime, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinDrivingTime.setAdapter(adapter);
            spinDrivingTime.setSelection(app.prefs.previousDeliveryTime().get());
            spinDrivingTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    app.prefs.previousDeliveryTime().put(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            spinCookingTime.setAdapter(adapter);
            spinCookingTime.setSelection(app.prefs.previousCookingTime().get());
            spinCookingTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    app.prefs.previousCookingTime().put(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            llCookingTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one detail row. The price is unit price times quantity, and a quantity other than 1
     * prefixes the name, for example 3 gives "3* name" priced at three times item.price. For a
     * menu, each sub-item is listed as "- name" with its choices in italics. Then the item's own
     * ingredient and option choices follow as "* name", and finally the notes. Ingredients are
     * null-checked, but options and notes are iterated or read directly, so they must not be null.
     */
    private View createItemView(ItemSimple item) {
        View ret = inflater.inflate(R.layout.order_detail, llOrderDetail, false);
        ((TextView) ret.findViewById(R.id.txtItemPrice)).setText(Price.format(item.price * item.quantity));
        if (item.quantity == 1) {
            ((TextView) ret.findViewById(R.id.txtItemName)).setText(item.name);
        } else {
            ((TextView) ret.findViewById(R.id.txtItemName)).setText(item.quantity + "* " + item.name);
        }

        ViewGroup llItemDetail = ret.findViewById(R.id.llItemDetail);
        if (item instanceof ItemMenu) {
            ItemMenu menu = (ItemMenu) item;
            for (ItemSimple itemS : menu.items) {
                TextView tvMenuItemName = new TextView(app);
                tvMenuItemName.setTextSize(16);
                tvMenuItemName.setText("- " + itemS.name);
                llItemDetail.addView(tvMenuItemName);

                if (itemS.ingredients != null) {
                    for (Option option : itemS.ingredients) {
                        TextView tvOption = new TextView(app);
                        tvOption.setTextSize(14);
                        tvOption.setTypeface(null, Typeface.ITALIC);
                        StringBuilder sb = new StringBuilder("  ");
                        // Joins the choice names with a comma after every index but the last; for
                        // choices A, B, C the line reads "  A, B, C", and an empty list leaves
                        // just the two leading spaces.
                        for (int index = 0; index < option.choices.size(); index++) {
                            sb.append(option.choices.get(index).name);
                            if (index != option.choices.size() - 1) sb.append(", ");
                        }

                        tvOption.setText(sb);
                        llItemDetail.addView(tvOption);
                    }
                }


                for (Option option : itemS.options) {
                    TextView tvOption = new TextView(app);
                    tvOption.setTextSize(14);
                    tvOption.setTypeface(null, Typeface.ITALIC);
                    StringBuilder sb = new StringBuilder("  ");
                    for (int index = 0; index < option.choices.size(); index++) {
                        sb.append(option.choices.get(index).name);
                        if (index != option.choices.size() - 1) sb.append(", ");
                    }

                    tvOption.setText(sb);
                    llItemDetail.addView(tvOption);
                }
            }
        }

        if (item.ingredients != null) {
            for (Ingredient ingredient : item.ingredients) {
                for (OptionChoice oc : ingredient.choices) {
                    TextView tvIngredientName = new TextView(app);
                    tvIngredientName.setTextSize(16);
                    tvIngredientName.setText("* " + oc.name);
                    llItemDetail.addView(tvIngredientName);
                }
            }
        }

        for (Option option : item.options) {
            for (OptionChoice optionChoice : option.choices) {
                TextView tvOptionChoiceName = new TextView(app);
                tvOptionChoiceName.setTextSize(16);
                tvOptionChoiceName.setText("* " + optionChoice.name);
                llItemDetail.addView(tvOptionChoiceName);
            }
        }

        if (!item.notes.isEmpty()) {
            TextView tvNotes = new TextView(app);
            TextAppearanceSpan tas = new TextAppearanceSpan(app, R.style.TextAppearance_small_italic);
            SpannableStringBuilder ssb = new SpannableStringBuilder(item.notes);
            // The span covers the whole notes text, so the full note uses the small italic
            // appearance.
            ssb.setSpan(tas, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvNotes.setText(ssb);
            llItemDetail.addView(tvNotes);
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration delivers a route result that was posted before the dialog started,
        // including one that arrives while it is stopped and restarted.
        Bus.registerSticky(this);

        if (width == 0) {
            // For example, a 1280×800 screen gives a 1152×720 window; the window layout is
            // reapplied on every start.
            width = (int) (app.screenSize.x * 0.9);
            height = (int) (app.screenSize.y * 0.9);
        }
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onStop() {
        // Unregistering before the parent stops means no route event reaches views after this
        // point.
        Bus.unregister(this);
        super.onStop();
    }

    @Click(R.id.btnCancel)
    protected void cancel() {
        // When APP_ID is not 139, the cancel email is sent first and the status change is
        // requested only from its onSuccess callback. When it is 139, the status change is sent
        // directly. Both paths send the same status payload, post StatusChanged and dismiss only
        // after the server call succeeds.
        if (Application.APP_ID != 139) {
            JSONObject data = getEmailData();
            try {
                data.put("action", "cancel");
            } catch (JSONException ignored) {
            }
            WebserviceRemote.sendEmailForOrder(app.networkHelper, data.toString(), new NetworkHelper.Callback() {
                @Override
                public boolean onSuccess(JSONObject response) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("idApp", app.prefs.appId().get());
                        json.put("idOrder", order.id);
                        json.put("status", OrderStatus.COMMANDE_ANNULEE.code);
                    } catch (JSONException ignored) {
                    }
                    WebserviceRemote.changeStatus(app.networkHelper, json.toString(), new NetworkHelper.Callback() {
                        @Override
                        public boolean onSuccess(JSONObject response) {
                            Bus.post(new MrepEvents.StatusChanged(order, OrderStatus.COMMANDE_ANNULEE));
                            dismiss();
                            return true;
                        }
                    });
                    return true;
                }
            });
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("idApp", app.prefs.appId().get());
                json.put("idOrder", order.id);
                json.put("status", OrderStatus.COMMANDE_ANNULEE.code);
            } catch (JSONException ignored) {
            }
            WebserviceRemote.changeStatus(app.networkHelper, json.toString(), new NetworkHelper.Callback() {
                @Override
                public boolean onSuccess(JSONObject response) {
                    Bus.post(new MrepEvents.StatusChanged(order, OrderStatus.COMMANDE_ANNULEE));
                    dismiss();
                    return true;
                }
            });
        }
    }

    @Click(R.id.btnAccept)
    protected void accept() {
        // The customer ticket prints immediately with numBarTickets copies, before any network
        // call and whatever its outcome.
        PrinterHelper.printCustomerTicketNoDrawer(order.id, order, app.prefs.numBarTickets().get(), -1L);
        JSONObject data = getEmailData();
        try {
            data.put("action", "validate");
        } catch (JSONException ignored) {
        }

        if (Application.APP_ID != 139) {
            WebserviceRemote.sendEmailForOrder(app.networkHelper, data.toString(), new NetworkHelper.Callback() {
                @Override
                public boolean onSuccess(JSONObject response) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("idApp", app.prefs.appId().get());
                        json.put("idOrder", order.id);
                        json.put("status", OrderStatus.COMMANDE_EN_COURS.code);
                    } catch (JSONException ignored) {
                    }
                    // For ASAP orders, the offset in seconds is the cooking time plus, for
                    // deliveries, the manual driving choice when that row is shown, or else the
                    // route duration. For example, cooking 900 plus a route of 720 sends
                    // order_ready_offset 1620 and later stores ready as now plus 1,620,000 ms. If
                    // no route has arrived and the driving row is hidden, nothing is added. For
                    // scheduled orders the value stays -1 and is never applied.
                    long offsetMillis = -1L;
                    if (order.ready == 0) {
                        int offset = timeOffsets[spinCookingTime.getSelectedItemPosition()];
                        if (order.type == OrderType.COMMANDE_A_LIVRER) {
                            if (llDrivingTime.getVisibility() == View.VISIBLE) {
                                offset += timeOffsets[spinDrivingTime.getSelectedItemPosition()];
                            } else if (eventff != null) {
                                offset += eventff.durationInSeconds;
                            }
                        }
                        try {
                            json.put("order_ready_offset", offset);
                        } catch (JSONException ignored) {
                        }
                        offsetMillis = offset * 1000L;
                    }

                    final long finalOffsetMillis = offsetMillis;
                    WebserviceRemote.changeStatus(app.networkHelper, json.toString(), new NetworkHelper.Callback() {
                        @Override
                        public boolean onSuccess(JSONObject response) {
                            if (order.ready == 0) {
                                // The local ready time is set only after the server accepts the
                                // change, so the StatusChanged event carries the new time.
                                order.ready = System.currentTimeMillis() + finalOffsetMillis;
                            }
                            Bus.post(new MrepEvents.StatusChanged(order, OrderStatus.COMMANDE_EN_COURS));

                            // Kitchen tickets print only when at least one is configured and the
                            // order has items to cook. The device name loses its "appId_" prefix;
                            // for example, "42_caisse1" with app id 42 becomes "caisse1".
                            if (PrinterHelper.numKitchenTickets > 0) {
                                if (order.hasCookItems()) {
                                    String deviceName = app.prefs.deviceName().get().replace(app.prefs.appId().get() + "_", "");
                                    PrinterHelper.printKitchenTickets(order.id, order, -1, deviceName);
                                }
                            }

                            dismiss();
                            return true;
                        }
                    });
                    return true;
                }
            });
        } else {
            // Same status payload and offset calculation as the email branch above, without the
            // email step first.
            JSONObject json = new JSONObject();
            try {
                json.put("idApp", app.prefs.appId().get());
                json.put("idOrder", order.id);
                json.put("status", OrderStatus.COMMANDE_EN_COURS.code);
            } catch (JSONException ignored) {
            }
            long offsetMillis = -1L;
            if (order.ready == 0) {
                int offset = timeOffsets[spinCookingTime.getSelectedItemPosition()];
                if (order.type == OrderType.COMMANDE_A_LIVRER) {
                    if (llDrivingTime.getVisibility() == View.VISIBLE) {
                        offset += timeOffsets[spinDrivingTime.getSelectedItemPosition()];
                    } else if (eventff != null) {
                        offset += eventff.durationInSeconds;
                    }
                }
                try {
                    json.put("order_ready_offset", offset);
                } catch (JSONException ignored) {
                }
                offsetMillis = offset * 1000L;
            }
            final long finalOffsetMillis = offsetMillis;
            WebserviceRemote.changeStatus(app.networkHelper, json.toString(), new NetworkHelper.Callback() {
                @Override
                public boolean onSuccess(JSONObject response) {
                    if (order.ready == 0) {
                        order.ready = System.currentTimeMillis() + finalOffsetMillis;
                    }
                    Bus.post(new MrepEvents.StatusChanged(order, OrderStatus.COMMANDE_EN_COURS));

                    if (PrinterHelper.numKitchenTickets > 0) {
                        if (order.hasCookItems()) {
                            String deviceName = app.prefs.deviceName().get().replace(app.prefs.appId().get() + "_", "");
                            PrinterHelper.printKitchenTickets(order.id, order, -1, deviceName);
                        }
                    }

                    dismiss();
                    return true;
                }
            });
        }
    }

    /**
     * Builds the email request body. The order type is lowercased, and the address is added only
     * for deliveries. A JSONException is swallowed, so a partly filled object can be returned.
     */
    private JSONObject getEmailData() {
        JSONObject data = new JSONObject();
        try {
            data.put("restaurant_name", Data.businessName);
            data.put("restaurant_phone", Data.phoneNumber);
            data.put("order_number", order.id);
            data.put("order_type", order.type.name.toLowerCase());
            data.put("order_ready", order.ready);
            data.put("customer_name", order.customerName);
            data.put("customer_email", order.customerEmail);
            if (order.type == OrderType.COMMANDE_A_LIVRER) {
                data.put("customer_address", order.customerAddress.toJSON());
            }
        } catch (JSONException ignored) {
        }
        return data;
    }

    /**
     * Last route result accepted. Accept reads its duration, and the route click reposts it as
     * sticky for the delivery detail dialog.
     */
    private MapsUtils.DirectionSucceeded eventff;

    public void onEventMainThread(MapsUtils.DirectionSucceeded event) {
        // Identity comparison skips a repeat delivery of the event already handled. Removing the
        // sticky copy keeps the next registration from receiving it again.
        if (event != eventff) {
            Bus.removeSticky(event);
            eventff = event;
            txtDeliveryTime.setText(event.durationAsString);
            imgNavigation.setVisibility(View.VISIBLE);
            // Reposting the event as sticky lets whichever detail dialog opens (native map or web,
            // chosen by the preference) read the same route.
            route.setOnClickListener(view -> {
                Bus.postSticky(eventff);
                if (app.prefs.usePLayServicesGMap().get()) {
                    Fragments.dialog(new DialogDeliveryDetailNative_(), "DeliveryDetail");
                } else {
                    Fragments.dialog(new DialogDeliveryDetailWeb_(), "DeliveryDetail");
                }
            });
        }

    }

    /**
     * Without a route, the driving-time spinner is shown so the staff can choose a duration, and
     * accept then uses that spinner instead of a route duration.
     */
    public void onEventMainThread(MapsUtils.DirectionFailed event) {
        txtDeliveryTime.setText("Trajet non déterminé");
        imgNavigation.setVisibility(View.GONE);
        route.setOnClickListener(null);
        llDrivingTime.setVisibility(View.VISIBLE);

    }

    /**
     * Runs through the handler once DialogPayin reports, and does nothing if the activity is
     * already destroyed. The six amounts from the result bundle overwrite the order's, and the
     * full order is uploaded with app id, device type and device name. The finished status is sent
     * right away on the fragment's networkHelper without waiting for the upload, and its default
     * callback does nothing here.
     */
    private final ResultReceiver onPayValidated = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            if (!app.isDestroyed()) {
                progressDialog.show();
                avoirToPrint = resultData.getLong("avoirToPrint");
                order.cb = resultData.getLong("cb");
                order.cash = resultData.getLong("cash");
                order.tr = resultData.getLong("tr");
                order.avoir = resultData.getLong("avoir");
                order.check = resultData.getLong("check");
                order.credit = resultData.getLong("credit");
                JSONObject json = null;
                try {
                    json = order.toJSON();
                    json.put("idApp", app.prefs.appId().get());
                    json.put("device_type", "android");
                    json.put("guid", app.prefs.deviceName().get());
                } catch (JSONException ignored) {
                }
                WebserviceRemote.updateOrder(networkHelper, json.toString(), new NetworkHelper.Callback() {
                    @Override
                    public boolean onSuccess(JSONObject response) {
                        // Both dismissals run through the handler, on the thread that created the
                        // fragment.
                        handler.post(() -> {
                            progressDialog.dismiss();
                            dismiss();
                        });
                        return true;
                    }
                });
                JSONObject newStatusData = new JSONObject();
                try {
                    newStatusData.put("idApp", app.prefs.appId().get());
                    newStatusData.put("idOrder", order.id);
                    newStatusData.put("status", OrderStatus.COMMANDE_TERMINEE.code);
                } catch (JSONException ignored) {
                }
                // Both dialogs close only through the upload callback; the outcome of this status
                // call does not affect them.
                WebserviceRemote.changeStatus(networkHelper, newStatusData.toString(), new NetworkHelper.Callback());
            }
        }
    };

    @Click(R.id.btnTakeAway)
    protected void print() {
        // Lets staff reprint either ticket: the customer ticket with one copy, or the kitchen
        // ticket for the device name without its app id prefix.
        Popup.dialog("Impression", "Quel ticket souhaitez-vous imprimer?", "Ticket client", "Ticket cuisine",
                () -> PrinterHelper.printCustomerTicketNoDrawer(order.id, order, 1, -1L),
                () -> {
                    String deviceName = app.prefs.deviceName().get().replace(app.prefs.appId().get() + "_", "");
                    // -1 copies: the whole kitchen ticket, as in DialogPrint; the default count
                    // takes an order with an id for a modification and prints only its changes.
                    PrinterHelper.printKitchenTickets(order.id, order, -1, deviceName);
                });
    }
}
