/*
 * Shows one Order as an editable basket and drives its sending, payment and delivery flow. Bus
 * events add, edit, delete or replace lines, or swap the whole order. setOrder picks one of four
 * layouts from the order's id, its type and isUpdate, and each layout wires the shared buttons to
 * different listeners. Sending and paying go through WebserviceLocal. The reply callbacks print
 * tickets, credit fidelity points and then hand over to unloadAndHide, which returns to the order
 * screen. The item and payment handlers read order without a null check, so they rely on an order
 * having been set first.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterBasket;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemCut;
import com.fenrelia.digicaisse.basket.ItemFidelityDiscount;
import com.fenrelia.digicaisse.basket.ItemFixedDiscount;
import com.fenrelia.digicaisse.basket.ItemMenu;
import com.fenrelia.digicaisse.basket.ItemNext;
import com.fenrelia.digicaisse.basket.ItemPercentDiscount;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ItemStock;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.models.BannerTotal;
import com.fenrelia.digicaisse.models.ButtonCancelOrder;
import com.fenrelia.digicaisse.models.ButtonCutTicket;
import com.fenrelia.digicaisse.models.ButtonDiscount;
import com.fenrelia.digicaisse.models.ButtonFaireSuivre;
import com.fenrelia.digicaisse.models.ButtonPrint;
import com.fenrelia.digicaisse.models.ButtonReclame;
import com.fenrelia.digicaisse.models.ButtonUpdateAndPrintBar;
import com.fenrelia.digicaisse.models.ButtonUpdateAndPrintKitchen;
import com.fenrelia.digicaisse.models.ButtonUpdateAndSave;
import com.fenrelia.digicaisse.models.ButtonUpdateOrder;
import com.fenrelia.digicaisse.network.Network;
import com.fenrelia.digicaisse.network.NetworkHelper;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_basket)
public class FragmentBasket extends NetworkFragment {

    /**
     * Values kept in layoutType. setOrder picks one of them through the setLayout methods, and
     * changeItemPrice allows price edits only under LAYOUT_NEW_ORDER and LAYOUT_UPDATE_ORDER.
     */
    public static final int LAYOUT_NEW_ORDER = 1;
    public static final int LAYOUT_CURRENT_ORDERS = 2;
    public static final int LAYOUT_DELIVERY_ORDERS = 3;
    public static final int LAYOUT_UPDATE_ORDER = 4;

    /**
     * Values of updateActions, which sendOrder reads to choose the callback for an existing order.
     * The field starts at 0, the kitchen value, so until an update button sets it an update takes
     * the kitchen-ticket path.
     */
    private static final int UPDATE_AND_PRINT_KITCHEN = 0;
    private static final int UPDATE_AND_PRINT_BAR = 1;
    private static final int UPDATE_AND_SAVE = 2;

    /**
     * When true, setOrder records the quantities already ordered and gives an existing order the
     * update layout instead of the current or delivery one.
     */
    @FragmentArg
    protected boolean isUpdate = false;
    /**
     * the order this fragment should display
     */
    Order order;
    /**
     * Set only by the setLayout methods. displayType and changeItemPrice branch on it, so it must
     * be set before displayType runs.
     */
    int layoutType; // one of the LAYOUT_ constants
    protected TextView txtTitle;
    Application app;
    @ViewById
    protected View route;
    @ViewById
    protected View imgNavigation;
    @ViewById
    protected TextView txtDeliveryTime;
    @ViewById
    protected ListView listItems;
    @ViewById
    protected TextView txtClientName;
    @ViewById
    protected TextView txtPhoneNumber;
    @ViewById
    protected TextView txtAddressMain;
    @ViewById
    protected TextView txtAddressCity;
    @ViewById
    protected TextView txtTable;
    @ViewById
    protected View bannerTotal;
    @ViewById
    protected View llSpecialButtons;
    @ViewById
    protected View llSpecialButtons2;
    @ViewById
    protected View llSpecialButtons3;
    @ViewById
    protected View llCancel;
    @ViewById
    protected View btnReclame;
    @ViewById
    protected View llDelivery;
    @ViewById
    protected View llFastCashIn;
    @ViewById
    protected View btnsEnAttenteEncaisser;
    @ViewById
    protected TextView btnSendOrder;
    @ViewById
    protected TextView btnSendOrderAndPayin;
    @ViewById
    protected View btnFastCB;
    @ViewById
    protected View btnEnAttenteAvance;
    @ViewById
    protected View btnPrint;
    @ViewById
    protected View btnMaj;
    @ViewById
    protected View btnFaireSuivre;
    @ViewById
    protected View btnDiscount;
    @ViewById
    protected View btnCancel;
    /**
     * Created once in onCreate and shown only while a request goes to the remote webservice, never
     * when useLocalWebservice is set. The success callbacks dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Set only by updateNumFidelityPointsToAdd and cleared by setOrder. While true, paying first
     * opens the dialog that picks the offered item.
     */
    boolean freeArticle; // the client has earned a free article
    /**
     * One-shot bypass of the stock check. It is set when the user chooses "Continuer" on the
     * missing-stock popup and cleared on the retried pass, so the next send checks stock again.
     */
    boolean forceStock;

    /**
     * Payment type to perform once user select the item to offer.
     */
    String fastCashType;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Client, Integer> clientsDAO;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<com.fenrelia.digicaisse.database.Address, Integer> addressDAO;
    @Bean
    protected AdapterBasket adapterBasket;
    private Client client;
    /**
     * Keys are "item_<id>" or "menu_<id>", mapped to the total quantity of that id when the order
     * was loaded. It is built only when isUpdate is set and is read by checkStocks to count only
     * the added units.
     */
    private TObjectIntMap<String> previousQuantityMap;
    /**
     * True for the current and delivery layouts. It blocks the line-edit dialog in showBasketItem
     * and makes setOrder put the order number in the title.
     */
    private boolean alternativeLayout;
    int updateActions;
    /**
     * Filled from the getSMSData reply and compared with the SMS count typed in askForSmsContent.
     */
    int numSMSAvailable;
    /**
     * amount of the credit note to print.
     */
    @InstanceState
    protected long avoirToPrint;
    /**
     * The last DirectionSucceeded handled. The route click posts it again as sticky for the detail
     * dialog, and this reference lets the handler ignore that second delivery.
     */
    private MapsUtils.DirectionSucceeded eventff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the views exist: it only resolves the hosting activity and builds the title
        // view and the progress dialog that later steps reuse.
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();
        txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        progressDialog = new ProgressDialog(app);
        progressDialog.setMessage("Merci de patienter...");
        progressDialog.setIndeterminate(true);
    }

    @AfterViews
    protected void init() {
        // Compact modes hide the per-line options and the client contact fields.
        if (app.prefs.miniPC().get() || app.prefs.alternateShoppingCart().get()) {
            adapterBasket.hideOptions();
            txtPhoneNumber.setVisibility(View.GONE);
            txtAddressMain.setVisibility(View.GONE);
            txtAddressCity.setVisibility(View.GONE);
        }

        // Without an order, or with an already saved one, the basket stays hidden until a SetOrder
        // event fills it and makes it visible.
        if ((order == null) || (order.id != -1)) {
            getView().setVisibility(View.GONE);
        }
        listItems.setAdapter(adapterBasket);
        // After every change to the list this recomputes the fidelity point for a known client and
        // broadcasts the new total, which is 0 when there is no order, so the total banner follows
        // each edit.
        adapterBasket.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (app.prefs.moduleFidelity().get() && (client != null)) {
                    updateNumFidelityPointsToAdd();
                }
                Bus.post(new BannerTotal.TotalChanged(order == null ? 0 : order.totalPrice));
            }
        });
        // The view hierarchy now exists, so the layout methods called from setOrder can touch the
        // bound views.
        if (order != null) {
            setOrder();
        }
        if (app.prefs.fastCashIn().get()) {
            llFastCashIn.setVisibility(View.VISIBLE);
        }
        // This button reuses sendOrder, so it saves the order without payment, like the "En
        // attente" button.
        if (app.prefs.btnAttenteEnAvance().get()) {
            btnEnAttenteAvance.setVisibility(View.VISIBLE);
            btnEnAttenteAvance.setOnClickListener(sendOrder);
        }

        // some features which can be disabled
        if (app.prefs.hideSeparerPromotion().get()) {
            llSpecialButtons.setVisibility(View.GONE);
        }
        if (app.prefs.hideEnAttenteEncaisser().get()) {
            btnsEnAttenteEncaisser.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration lets an order posted before this fragment started still reach
        // onEvent(SetOrder).
        Bus.registerSticky(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    /**
     * an item have been added to basket.
     */
    public void onEvent(MrepEvents.AddItem event) {
        // Only simple items are merged. Any other item, such as a discount, skips to the append
        // below.
        if (event.item instanceof ItemSimple) {
            Log.msg("instanceof ItemSimple");
            ItemSimple newItemSimple = (ItemSimple) event.item;

            // now check if the item was already added,
            // only looking after the last FaireSuivre/cut separator
            int lastFaireSuivrePosition = -1;
            // First pass: find the index of the last ItemNext or ItemCut. It stays -1 when there
            // is no separator, so every line can be matched.
            int i;
            for (i = 0; i < order.items.size(); i++) {
                BaseItem item = order.items.get(i);
                Log.msg("i", i, item instanceof ItemNext, item);
                if ((item instanceof ItemNext) || (item instanceof ItemCut)) {
                    lastFaireSuivrePosition = i;
                }
            }

            Log.msg("lastFaireSuivrePosition", lastFaireSuivrePosition);

            // Second pass: look for the same guid only after that separator. With lines [A, B,
            // Next, A], adding A adds to the A at index 3, while adding B appends a new line,
            // because the B at index 1 lies before the separator.
            for (i = 0; i < order.items.size(); i++) {
                Log.msg("i", i);
                if (i > lastFaireSuivrePosition) {
                    Log.msg("i > lastFaireSuivrePosition", i, lastFaireSuivrePosition);
                    BaseItem existingItem = order.items.get(i);
                    if (existingItem instanceof ItemSimple) {
                        Log.msg("existingItem", ((ItemSimple) existingItem).guid);
                        Log.msg("newItemSimple", newItemSimple.guid);
                    }
                    if (existingItem instanceof ItemSimple) {
                        if (newItemSimple.guid.equals(((ItemSimple) existingItem).guid)) {
                            ((ItemSimple) existingItem).changeQuantity(newItemSimple.quantity);
                            order.calculateTotal();
                            adapterBasket.notifyDataSetChanged();
                            // A final copy of the index for the lambda. Posting defers the scroll
                            // until the list has handled the data change.
                            final int fI = i;
                            listItems.post(() -> listItems.smoothScrollToPosition(fI));
                            return;
                        }
                    }
                }
            }

        }
        // item was not already in the basket, add it
        order.addItem(event.item);
        // The item is appended as a new line and the list scrolls to the last row.
        adapterBasket.notifyDataSetChanged();
        listItems.post(() -> listItems.smoothScrollToPosition(adapterBasket.getCount() - 1));

        // the offered item has been chosen, go on with the payment
        if (event.item instanceof ItemFidelityDiscount) {
            // An ItemFidelityDiscount arrives only after the offered item was chosen, so the
            // payment that was paused in onSinglePayin or fastCashIn continues here with the type
            // it stored.
            app.vfd.alignLeftRight("Total a payer:", Price.format(order.totalPrice));
            // A null type comes from the plain "Encaisser" path and opens the regular single payin
            // dialog.
            if (fastCashType == null) {
                Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).callback(onPayValidated).build(), "payin");
            } else {
                switch (fastCashType) {
                    // The bundle mimics a payin dialog result that pays the whole total by card.
                    // It has no "singlePayment" key, and getBoolean's default of true makes
                    // onPayValidated overwrite the amounts. The missing "credit" key reads as 0.
                    case "CB": {
                        Bundle args = new Bundle();
                        args.putLong("cb", order.totalPrice);
                        args.putLong("cash", 0);
                        args.putLong("tr", 0);
                        args.putLong("avoir", 0);
                        args.putLong("check", 0);
                        args.putLong("avoirToPrint", avoirToPrint);
                        args.putLong("giveBack", 0);
                        onPayValidated.send(0, args);
                        break;
                    }
                    case "CASH": {
                        Bundle args = new Bundle();
                        args.putLong("cb", 0);
                        args.putLong("cash", order.totalPrice);
                        args.putLong("tr", 0);
                        args.putLong("avoir", 0);
                        args.putLong("check", 0);
                        args.putLong("avoirToPrint", avoirToPrint);
                        args.putLong("giveBack", 0);
                        onPayValidated.send(0, args);
                        break;
                    }
                    // Ticket and credit-note payments still need an amount typed, so they open the
                    // payin dialog with that payment type preselected.
                    case "TR":
                        app.vfd.alignLeftRight("Total a payer:", Price.format(order.totalPrice));
                        Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).paymentTypeToSelect(Payment.RESTO_TICKET).callback(onPayValidated).build(), "payin");
                        break;
                    case "AVOIR":
                        app.vfd.alignLeftRight("Total a payer:", Price.format(order.totalPrice));
                        Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).paymentTypeToSelect(Payment.AVOIR).callback(onPayValidated).build(), "payin");
                        break;
                }
            }
        }
    }

    /**
     * Called after a line was edited. If another line has the same guid, the edited line at
     * event.pos is dropped and its quantity goes onto that line. Unlike AddItem, this check covers
     * the whole list, separators included.
     */
    public void onEvent(MrepEvents.UpdateItem event) {
        ItemSimple newItemSimple = event.item;
        for (BaseItem existingItem : order.items) {
            // The identity check skips the edited line itself, which would otherwise always match
            // its own guid.
            if ((existingItem != event.item) && (existingItem instanceof ItemSimple)) {
                if (newItemSimple.guid.equals(((ItemSimple) existingItem).guid)) {
                    // Returning right after the removal keeps the for-each loop from reading the
                    // changed list again.
                    order.removeItem(event.pos);
                    ((ItemSimple) existingItem).changeQuantity(newItemSimple.quantity);
                    order.calculateTotal();
                    adapterBasket.notifyDataSetChanged();
                    return;
                }
            }
        }
        // No other line shares the guid, so the edited item replaces the line at its position.
        order.setItem(event.pos, event.item);
        adapterBasket.notifyDataSetChanged();
    }

    public void onEvent(MrepEvents.DeleteItem event) {
        // The line at event.pos is removed first. After that, the items that followed it start at
        // event.pos.
        BaseItem item = order.items.remove(event.pos);

        // if a separator was removed, merge the items that followed it into the matching items before it
        if ((item instanceof ItemNext) || (item instanceof ItemCut)) {
            // skip the items before the removed separator
            Iterator<BaseItem> it = order.items.iterator();
            // Advance the iterator past the event.pos lines that stay before the removed
            // separator.
            for (int i = 0; i < event.pos; i++) {
                it.next();
            }
            while (it.hasNext()) {
                BaseItem item1 = it.next();
                if (item1 instanceof ItemSimple) {
                    String item1GUID = ((ItemSimple) item1).guid;
                    // Only lines before the removed separator are searched. Removing a later line
                    // through the iterator does not shift them, so index j stays valid.
                    for (int j = 0; j < event.pos; j++) {
                        BaseItem item2 = order.items.get(j);
                        if ((item2 instanceof ItemSimple) && item1GUID.equals(((ItemSimple) item2).guid)) {
                            ((ItemSimple) item2).changeQuantity(((ItemSimple) item1).quantity);
                            // The merged line is dropped. With [A x1, Next, A x2], deleting Next
                            // leaves a single A x3.
                            it.remove();
                            break;
                        }
                    }
                }
            }
        }
        order.calculateTotal();
        adapterBasket.notifyDataSetChanged();
    }

    /**
     * The sticky event is removed so it is not delivered again at the next registerSticky in
     * onStart.
     */
    public void onEvent(MrepEvents.SetOrder event) {
        Bus.removeSticky(event);
        order = event.order;
        setOrder();
        // Shown after setOrder, because the current and delivery layouts make the view invisible
        // while they rebuild it.
        if (getView().getVisibility() != View.VISIBLE) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the state of the previous order, loads the client, records the previous quantities,
     * picks the layout and then fills the header. Layout and header steps assume the views are
     * bound.
     */
    private void setOrder() {
        numFidelityPointsToAdd = 0;
        freeArticle = false;
        client = null;
        adapterBasket.setContent(order);
        if (order != null) {
            // An idClient of -1 means no client. A failed query leaves client null, so fidelity
            // steps are skipped.
            if (order.idClient != -1) {
                try {
                    client = clientsDAO.queryForId(order.idClient);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // setContent ran before the client was known: a new order shown here, such as a
            // reloaded last order, earns its point like one filled item by item.
            if ((order.id == -1) && app.prefs.moduleFidelity().get() && (client != null)) {
                updateNumFidelityPointsToAdd();
            }
            // Quantities are summed per id across lines. Two lines of item 5 with 2 and 3 units
            // store "item_5" -> 5, and checkStocks later subtracts this 5 once.
            if (isUpdate) {
                previousQuantityMap = new TObjectIntHashMap<>();
                for (BaseItem item : order.items) {
                    if (item instanceof ItemSimple) {
                        String itemId = (item instanceof ItemMenu ? "menu" : "item") + "_" + ((ItemSimple) item).id;
                        int quantity = ((ItemSimple) item).quantity;
                        previousQuantityMap.adjustOrPutValue(itemId, quantity, quantity);
                    }
                }
            }
            // Unsaved orders (id -1) get the new layout. Saved delivery orders get the update or
            // delivery layout, and other saved orders get the update or current layout.
            if (order.id == -1) {
                setLayoutNewOrder();
            } else if (order.type == OrderType.COMMANDE_A_LIVRER) {
                if (isUpdate) {
                    setLayoutUpdateOrder();
                } else {
                    setLayoutDeliveryOrders();
                }
            } else if (isUpdate) {
                setLayoutUpdateOrder();
            } else {
                setLayoutCurrentOrders();

                // Table -1 stands for the bar counter.
                txtTable.setText((order.table == -1) ? "BAR" : "TABLE " + order.table);
            }
            // A delivery still at COMMANDE_RECUE gets the "Valider" step that sends it out; any
            // later status gets the step that finishes and pays.
            if (order.type == OrderType.COMMANDE_A_LIVRER) {
                if (order.status == OrderStatus.COMMANDE_RECUE) {
                    setDelivery1();
                } else {
                    setDelivery2();
                }
            }
            if (alternativeLayout) {
                txtTitle.setText("Commande " + order.idLocal);
            } else {
                if (order.id == -1) {
                    btnSendOrder.setText("En attente");
                } else {
                    txtTitle.setText("Commande " + order.idLocal);
                }
            }
            // Runs after the layout methods because it reads layoutType.
            displayType();
            if (order.type == OrderType.COMMANDE_A_LIVRER) {
                // With this preference the name field shows the delivery service instead of the
                // customer.
                if (app.prefs.displayDeliveryOrdersServices().get()) {
                    if (order.deliveryGuy != null) {
                        txtClientName.setText(order.deliveryGuy);
                    } else {
                        txtClientName.setText("");
                    }
                }
                // Address and route are shown only when a phone number is stored with the order.
                if (order.customerPhone != null) {
                    showDeliveryData(order.customerAddress, Phone.formatNumber(order.customerPhone, ' '));
                }
            }
            // Users without the discount right never see the button, whatever the layout set.
            if (!State.currentUserCanAddDiscount) {
                btnDiscount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the customer block and starts the route lookup. The duration arrives later through
     * DirectionSucceeded or DirectionFailed.
     */
    private void showDeliveryData(Address address, String formattedPhone) {
        if (address != null) {
            // An address with an empty main line counts as no client, and the route and delivery
            // block are hidden.
            if (address.main.isEmpty()) {
                txtDeliveryTime.setText("Client non défini");
                imgNavigation.setVisibility(View.GONE);
                llDelivery.setVisibility(View.GONE);
            } else {
                List<String> addressLines = address.asLines();

                llDelivery.setVisibility(View.VISIBLE);
                txtClientName.setText(order.customerName);
                txtPhoneNumber.setText(formattedPhone);

                txtDeliveryTime.setText("Calcul en cours...");
                imgNavigation.setVisibility(View.GONE);
                // The route stays unclickable and shows a pending text until a direction result
                // arrives.
                route.setClickable(false);

                // asLines must return at least two lines, the street and the city.
                txtAddressMain.setText(addressLines.get(0));
                txtAddressCity.setText(addressLines.get(1));

                // location of the restaurant
                LatLng restaurantCoordinates = new LatLng(Data.latitude, Data.longitude);
                // The request runs from the restaurant position to the customer address, and its
                // outcome comes back as a Bus event.
                MapsUtils.getDirection(addressDAO, restaurantCoordinates, address);
            }
        }
    }

    public void onEventMainThread(MapsUtils.DirectionSucceeded event) {
        Log.msg("MapsUtils.DirectionSucceeded");

        // The route click below re-posts this same event as sticky, and since this fragment is
        // still registered it gets it again. Returning here keeps the sticky event in place for
        // the detail dialog.
        if (event == eventff) {
            return;
        }
        Bus.removeSticky(event);
        eventff = event;

        txtDeliveryTime.setText(event.durationAsString);
        imgNavigation.setVisibility(View.VISIBLE);

        // The native or web map dialog is chosen by preference, and either reads the route from
        // the sticky event posted just before it opens.
        route.setOnClickListener(view -> {
            Bus.postSticky(eventff);
            if (app.prefs.usePLayServicesGMap().get()) {
                Fragments.dialog(new DialogDeliveryDetailNative_(), "DeliveryDetail");
            } else {
                Fragments.dialog(new DialogDeliveryDetailWeb_(), "DeliveryDetail");
            }
        });
    }

    /**
     * With no route, the navigation icon is hidden and the click listener removed, so a stale
     * route cannot be opened.
     */
    public void onEventMainThread(MapsUtils.DirectionFailed event) {
        Log.msg("MapsUtils.DirectionFailed");
        txtDeliveryTime.setText("Trajet inconnu");
        imgNavigation.setVisibility(View.GONE);
        route.setOnClickListener(null);
    }

    /**
     * Links the chosen client to the order. Only delivery orders also take the phone and address
     * and start a new route lookup.
     */
    public void onEventMainThread(Events.ClientDataSelected event) {
        Bus.removeSticky(event);
        client = event.address.client;
        order.idClient = client.id;
        order.customerName = client.getFullName();
        if (order.type == OrderType.COMMANDE_A_LIVRER) {
            order.customerPhone = event.phone.number;
            order.customerAddress = event.address;
            showDeliveryData(event.address, event.phone.formatNumber(' '));
        }
    }

    /**
     * Add fields to order details in order to send to webservice.
     */
    public JSONObject convertToJSON() {
        // Returns null if order.toJSON throws. If a later put throws, the object is returned
        // without the fields that follow.
        JSONObject json = null;
        try {
            json = order.toJSON();
            int appId = app.prefs.appId().get();
            json.put("idApp", appId);
            json.put("device_type", "android");
            // The guid joins the app id and the current user name, for example app 7 and user
            // "caisse1" give "7_caisse1".
            json.put("guid", appId + "_" + State.currentUserName);
        } catch (JSONException e) {
            // pas grave...
        }
        return json;
    }

    /**
     * Unsaved order: "En attente" saves without paying and "Encaisser" pays. There is nothing to
     * cancel or claim yet, and separators can be added.
     */
    public void setLayoutNewOrder() {
        layoutType = LAYOUT_NEW_ORDER;
        alternativeLayout = false;
        btnSendOrder.setOnClickListener(sendOrder);
        btnSendOrderAndPayin.setOnClickListener(sendOrderAndPayin);
        llCancel.setVisibility(View.GONE);
        llSpecialButtons2.setVisibility(View.VISIBLE);
        btnFaireSuivre.setVisibility(View.VISIBLE);
        btnReclame.setVisibility(View.GONE);
    }

    /**
     * Saving an update goes only through sendOrder. Paying, cancelling and the waiting buttons are
     * hidden, and the update button row is shown.
     */
    public void setLayoutUpdateOrder() {
        layoutType = LAYOUT_UPDATE_ORDER;
        alternativeLayout = false;
        btnSendOrder.setText("Mettre à jour");
        btnSendOrder.setOnClickListener(sendOrder);

        btnSendOrderAndPayin.setVisibility(View.GONE);

        btnCancel.setVisibility(View.GONE);
        llCancel.setVisibility(View.GONE);
        llSpecialButtons2.setVisibility(View.VISIBLE);
        btnFaireSuivre.setVisibility(View.VISIBLE);
        btnReclame.setVisibility(View.GONE);

        btnsEnAttenteEncaisser.setVisibility(View.GONE);

        // update buttons
        llSpecialButtons3.setVisibility(View.VISIBLE);
    }

    /**
     * Each update button stores its action and then runs sendOrder with a null view. sendOrder
     * reads updateActions to pick the print callback.
     */
    public void onEvent(ButtonUpdateAndPrintKitchen.Clicked event) {
        if (order != null) {
            updateActions = UPDATE_AND_PRINT_KITCHEN;
            sendOrder.onClick(null);
        }
    }

    public void onEvent(ButtonUpdateAndPrintBar.Clicked event) {
        if (order != null) {
            updateActions = UPDATE_AND_PRINT_BAR;
            sendOrder.onClick(null);
        }
    }

    public void onEvent(ButtonUpdateAndSave.Clicked event) {
        if (order != null) {
            updateActions = UPDATE_AND_SAVE;
            sendOrder.onClick(null);
        }
    }

    /**
     * ItemNext is a separator: AddItem merges repeated items only after the last one, and
     * DeleteItem merges across a removed one.
     */
    public void onEvent(ButtonFaireSuivre.Clicked event) {
        if (order != null) {
            order.addItem(new ItemNext());
            adapterBasket.notifyDataSetChanged();
        }
    }

    /**
     * Only this current-order layout shows the claim button, and the user picks which course is
     * claimed.
     */
    public void onEvent(ButtonReclame.Clicked event) {
        if (order != null) {
            Popup.dialog(
                    "Réclame",
                    "Type de réclame:",
                    "Plat", "Dessert",
                    () -> printReclame("Plat"),
                    () -> printReclame("Dessert"));
        }
    }

    // A tablet client has its tickets printed by the tabletto server.
    private void printReclame(String type) {
        if (Application.IS_TABLETTO_CLIENT) {
            app.client.sendToServer(new TablettoEvents.PrintReclame(type, order.table, order.idLocal));
        } else {
            PrinterHelper.printReclame(order, type);
        }
    }

    /**
     * Tablet clients ask the tabletto server to print by order id; otherwise the ticket prints
     * locally with the drawer left closed.
     */
    public void onEvent(ButtonPrint.Clicked event) {
        if (order != null) {
            if (Application.IS_TABLETTO_CLIENT) {
                app.client.sendToServer(new TablettoEvents.PrintCustomerTicket(order.id));
            } else {
                PrinterHelper.printCustomerTicketNoDrawer(order.idLocal, order, 1, -1);
            }
        }
    }

    /**
     * Saved on-site order: read-only lines, print, update and optional cancel, with the claim
     * button in place of the separator button. The view is made invisible until SetOrder shows it
     * again.
     */
    public void setLayoutCurrentOrders() {
        layoutType = LAYOUT_CURRENT_ORDERS;
        getView().setVisibility(View.INVISIBLE);
        btnSendOrder.setText("Modifier");
        btnSendOrder.setBackgroundColor(Colors.ORANGE2);
        btnSendOrder.setOnClickListener(switchAndLoad);
        btnPrint.setVisibility(View.VISIBLE);
        btnSendOrder.setVisibility(View.GONE);
        btnSendOrderAndPayin.setOnClickListener(sendOrderAndPayin);
        // annuler
        if (State.currentUserCanCancelOrder) {
            btnCancel.setVisibility(View.VISIBLE);
        }
        btnMaj.setVisibility(View.VISIBLE);

        // separate promotion
        llSpecialButtons.setVisibility(View.GONE);

        alternativeLayout = true;

        // hide the X to delete items
        adapterBasket.hideDeleteButton();

        llSpecialButtons2.setVisibility(View.VISIBLE);
        btnFaireSuivre.setVisibility(View.GONE);
        btnReclame.setVisibility(View.VISIBLE);

        if (app.prefs.tablesManager().get()) {
            txtTable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saved delivery order: the main button sends an SMS to the customer. When a fragment tagged
     * "RemoteDeliveryOrders_" exists, the cancel, update, print, waiting and fast cash-in controls
     * are hidden as well.
     */
    public void setLayoutDeliveryOrders() {
        txtClientName.setVisibility(View.VISIBLE);
        txtPhoneNumber.setVisibility(View.VISIBLE);
        txtAddressMain.setVisibility(View.VISIBLE);
        txtAddressCity.setVisibility(View.VISIBLE);
        llDelivery.setBackgroundColor(0xffe67e22);

        layoutType = LAYOUT_DELIVERY_ORDERS;
        getView().setVisibility(View.INVISIBLE);
        btnPrint.setVisibility(View.VISIBLE);
        btnSendOrder.setText("SMS");
        btnSendOrder.setBackgroundColor(Colors.ORANGE2);
        btnSendOrder.setOnClickListener(sendSMS);
        // annuler
        if (State.currentUserCanCancelOrder) {
            btnCancel.setVisibility(View.VISIBLE);
        }
        btnMaj.setVisibility(View.VISIBLE);

        // separate promotion
        llSpecialButtons.setVisibility(View.GONE);

        alternativeLayout = true;

        // hide the X to delete items
        adapterBasket.hideDeleteButton();

        // special for remote orders
        if (app.getFragmentManager().findFragmentByTag("RemoteDeliveryOrders_") != null) {
            llCancel.setVisibility(View.GONE);
            llSpecialButtons3.setVisibility(View.GONE);
            btnEnAttenteAvance.setVisibility(View.GONE);
            btnPrint.setVisibility(View.GONE);
            btnsEnAttenteEncaisser.setVisibility(View.GONE);
            if (app.prefs.fastCashIn().get()) {
                llFastCashIn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tag holds the status the order moves to next, COMMANDE_EN_LIVRAISON here.
     */
    public void setDelivery1() {
        // change buttons slightly
        btnSendOrderAndPayin.setText("Valider");
        btnSendOrderAndPayin.setOnClickListener(validateDelivery);
        btnSendOrderAndPayin.setTag(OrderStatus.COMMANDE_EN_LIVRAISON);
    }

    /**
     * This step pays the delivery and marks the order as finished, the status held in the tag.
     */
    public void setDelivery2() {
        // change buttons slightly
        btnSendOrderAndPayin.setOnClickListener(finishDeliveryAndPayin);
        btnSendOrderAndPayin.setTag(OrderStatus.COMMANDE_TERMINEE);
    }

    /**
     * Check which items are missing from stock, if any.
     *
     * @return null if stock is OK, an explicative message otherwise.
     */
    final String checkStocks() {
        // Builds the quantity needed per id, then compares each with ItemStock.GET. Without stock
        // data, no check is done and null is returned.
        if (ItemStock.DATA == null)
            return null;

        // first get the quantity of each item in the order
        HashMap<String, int[]> quantityMap = new HashMap<>();
        for (BaseItem item : order.items) {
            if (item instanceof ItemSimple) {
                ItemSimple itemSimple = (ItemSimple) item;
                String itemId = (item instanceof ItemMenu ? "menu" : "item") + "_" + ((ItemSimple) item).id;
                int quantity = itemSimple.quantity;

                // for a modified order, only count the difference with the quantity previously ordered
                if (isUpdate && (previousQuantityMap != null) && previousQuantityMap.containsKey(itemId) && !quantityMap.containsKey(itemId)) {
                    // The previous quantity is subtracted only at the first line of an id, before
                    // the map holds it. Lines of 2 and 4 for an id previously ordered 3 times need
                    // 2-3 + 4 = 3 new units.
                    int previousQuantity = previousQuantityMap.get(itemId);
                    quantity -= previousQuantity;
                }

                // put it in the map...
                int[] data = quantityMap.get(itemId);
                // The duplication mode of the first line of an id is the one used for the stock
                // lookup.
                if (data == null) {
                    data = new int[]{quantity, itemSimple.duplicationMode};
                    quantityMap.put(itemId, data);
                } else {
                    data[0] += quantity;
                }
            }
        }

        // then check if all the items actually exist in stock
        boolean notEnough = false;
        StringBuilder stocks = new StringBuilder("Vous n'avez pas assez de stocks. Il vous manque:\n");
        for (Map.Entry<String, int[]> entry : quantityMap.entrySet()) {
            String itemId = entry.getKey();
            int[] data = entry.getValue();
            int quantity = data[0];
            int duplicationMode = data[1];
            // Stock is read per id and per duplication mode. A shortfall adds one message line
            // with the missing count, quantity minus stock.
            int quantityInStock = ItemStock.GET(itemId, duplicationMode);
            if (quantity > quantityInStock) {
                notEnough = true;
                JSONObject itemInfo;
                // Both prefixes are four letters plus an underscore, so substring(5) gives the
                // bare id, such as "12" from "item_12", which is looked up in the items or menus
                // catalogue.
                if (itemId.startsWith("item")) {
                    itemInfo = Data.items.optJSONObject(itemId.substring(5));
                } else {
                    itemInfo = Data.menus.optJSONObject(itemId.substring(5));
                }
                // An id missing from the catalogue still counts as short but adds no line to the
                // message.
                if (itemInfo != null) {
                    stocks.append("- ").append(itemInfo.optString("name"));
                    stocks.append(": ").append(quantity - quantityInStock);
                    stocks.append("\n");
                }
            }
        }
        if (notEnough) {
            return stocks.toString();
        } else {
            return null;
        }
    }

    /**
     * Stores the delivery choices on the order and saves it as a new order.
     * FragmentBasketDeliveryStoredCallback handles the reply.
     */
    public void onEvent(Events.DeliveryConfirmed event) {
        if (!app.prefs.useLocalWebservice().get()) {
            progressDialog.show();
        }
        order.payment = event.paymentType;
        order.deliveryGuy = event.deliveryGuy;
        // "when" is in seconds: a value of 1800 sets ready 30 minutes from now, in milliseconds.
        order.ready = System.currentTimeMillis() + event.when * 1000L;
        JSONObject json = convertToJSON();

        WebserviceLocal.newOrder(app, json, new FragmentBasketDeliveryStoredCallback(this, event));
    }

    /**
     * Change owed from the last validated payment. It stays -1 until one arrives.
     */
    long giveBack = -1;

    /**
     * A payment is validated.
     */
    final ResultReceiver onPayValidated = new ResultReceiver(handler) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result can come after the activity was destroyed, and then nothing is saved or
            // shown.
            if (app.isDestroyed()) {
                return;
            }
            if (!app.prefs.useLocalWebservice().get()) {
                progressDialog.show();
            }
            avoirToPrint = resultData.getLong("avoirToPrint");

            // proper assignment of the paiements in the order
            boolean singlePayment = resultData.getBoolean("singlePayment", true);
            Log.msg("single payment?", singlePayment);
            // A single payment replaces the amounts. Split payments add up over successive
            // dialogs: two card payments of 500 and 700 leave order.cb at 1200.
            if (singlePayment) {
                Log.msg("WHY?");
                order.cb = resultData.getLong("cb");
                order.cash = resultData.getLong("cash");
                order.tr = resultData.getLong("tr");
                order.avoir = resultData.getLong("avoir");
                order.check = resultData.getLong("check");
                order.credit = resultData.getLong("credit");
            } else {
                order.cb += resultData.getLong("cb");
                order.cash += resultData.getLong("cash");
                order.tr += resultData.getLong("tr");
                order.avoir += resultData.getLong("avoir");
                order.check += resultData.getLong("check");
                order.credit += resultData.getLong("credit");
            }
            // The change owed is kept in the field for the code that runs after saving.
            giveBack = resultData.getLong("giveBack");

            // the items paid should now be saved in the order
            for (BaseItem item : order.items) {
                // The lines paid in this round become paid, so a later split payment will not
                // count them again.
                if (item instanceof ItemSimple) {
                    ItemSimple itemSimple = (ItemSimple) item;
                    itemSimple.numPaid += itemSimple.willBePaid;
                    itemSimple.willBePaid = 0;
                }
            }

            // once the payment have been accepted, we submit the updated order to the server
            JSONObject order = convertToJSON();
            // The local JSON is named order and hides the field, which is why the lines below use
            // FragmentBasket.this.order. Its credit is the amount from this result.
            try {
                order.put("credit", resultData.getLong("credit"));
            } catch (JSONException e) {
            } // bon ben tant pis...
            Log.msg("should close now");
            // An unsaved order is created; a saved one is updated. Delivery orders end through
            // finalizeDelivery, the others through closeOrderAndPrintTickets.
            if (FragmentBasket.this.order.id == -1) {
                WebserviceLocal.newOrder(app, order, closeOrderAndPrintTickets);
            } else {
                if (FragmentBasket.this.order.type == OrderType.COMMANDE_A_LIVRER) {
                    WebserviceLocal.updateOrder(app, order, finalizeDelivery);
                } else {
                    WebserviceLocal.updateOrder(app, order, closeOrderAndPrintTickets);
                }
            }
        }
    };

    /**
     * A promotion is validated.
     * <p>
     * type is 'fixed' or a percentage,
     * a percentage value is given in thousandths
     */
    private final ResultReceiver onPromotionValidated = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            if (app.isDestroyed()) {
                return;
            }
            // "fixed" gives a fixed discount of value; any other type is read as a percentage in
            // thousandths.
            String type = resultData.getString("type");
            long val = resultData.getLong("value");

            BaseItem discount;
            if (type.equals("fixed")) {
                discount = new ItemFixedDiscount(val);
            } else {
                // A value of 150 becomes 0.15, that is 15 percent.
                discount = new ItemPercentDiscount(val / 1000.0);
            }
            order.addItem(discount);
            adapterBasket.notifyDataSetChanged();
        }
    };

    /**
     * Called once the paid order has been saved: prints its tickets and, when the payments cover
     * the total, finishes it (status "terminée") before the tab closes.
     */
    private final NetworkHelper.Callback closeOrderAndPrintTickets = new FragmentBasketSaveCallback(this);

    /**
     * Tells the user the delivery is finalized, then closes the tab as closeTab does.
     */
    private final NetworkHelper.Callback finalizeDelivery = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            Popup.dialog("Finaliser la commande", "La commande est finalisée");
            closeTab.onSuccess(data);
            return true;
        }
    };

    /**
     * Called after the payin dialog is closed.
     */
    final NetworkHelper.Callback closeTab = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            // Returns false when the activity is gone, so no client update and no navigation
            // happen.
            if (app.isDestroyed()) {
                return false;
            }

            // The fidelity point computed by updateNumFidelityPointsToAdd is added only here, once
            // the order was saved.
            if (client != null) {
                // number of fidelity points
                if (app.prefs.moduleFidelity().get()) {
                    client.fidelityPoints += numFidelityPointsToAdd;
                }
                // the saved order becomes the client's last one, which btnLoadLastOrder reloads
                if ((data != null) && data.has("idOrder")) {
                    client.lastOrderId = data.optInt("idOrder");
                }
                try {
                    clientsDAO.update(client);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // The close callback runs first, then unloadAndHide leaves the screen.
            new FragmentBasketCloseCallback(FragmentBasket.this).onSuccess(data);
            unloadAndHide.onSuccess(data);
            return true;
        }
    };

    /**
     * The order have been saved, go back to the order screen.
     */
    final NetworkHelper.Callback unloadAndHide = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // This basket leaves the Bus first, as on the update path, so that the order the
            // tab's close and new tab post reaches the new screen's basket, not this one. The
            // new screen takes this one's place in the back stack, so Home leads back to the
            // screen that opened the orders.
            Bus.unregister(FragmentBasket.this);
            Fragments.pop();
            Fragments.replace(new FragmentOrder_(), "Order");
            return true;
        }
    };

    /**
     * Confirm the delivery.
     */
    final View.OnClickListener validateDelivery = view -> {
        // Only a positive total opens the delivery dialog; an empty basket and a negative total
        // each get their own message.
        if (order.totalPrice > 0) {
            Fragments.dialog(DialogDelivery_.builder().order(order).build(), "delivery");
        } else if (order.totalPrice == 0) {
            Popup.dialog(
                    "Panier",
                    "Le panier est vide.");
        } else {
            Popup.dialog(
                    "Panier",
                    "Le price ne peut être inférieur à 0. Veuillez enlever des promotions.");
        }
    };

    private final View.OnClickListener finishDeliveryAndPayin = view -> {
        // The delivery fee is set to 0 before payment.
        order.deliveryPrice = 0;
        this.onSinglePayin.run();
    };

    /**
     * Onclick handler for the "EN ATTENTE" button.
     */
    final View.OnClickListener sendOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // cannot send orders with an empty basket
            if (order.totalPrice == 0) {
                Popup.dialog(
                        "Panier",
                        "Le panier est vide.");
                return;
            }

            // check if we have enough stuff in stock
            if (!forceStock) {
                // Stock is checked before saving. Continuing anyway re-runs this handler with
                // forceStock set.
                String missingStocks = checkStocks();
                if (missingStocks != null) {
                    Popup.dialog("Stocks", missingStocks, "Continuer", "Annuler", () -> {
                        forceStock = true;
                        onClick(view);
                    });
                    return;
                }
            } else {
                // The bypass is used once and cleared, so the next send checks stock again.
                forceStock = false;
            }

            try {
                if (!app.prefs.useLocalWebservice().get()) {
                    progressDialog.show();
                }

                // A new order prints kitchen and customer tickets through printAllTickets. An
                // update prints according to updateActions, and UPDATE_AND_SAVE only returns to
                // the order screen.
                if (order.id == -1) {
                    WebserviceLocal.newOrder(app, convertToJSON(), printAllTickets);
                } else if (updateActions == UPDATE_AND_PRINT_KITCHEN) {
                    WebserviceLocal.updateOrder(app, convertToJSON(), printKitchenTicket);
                } else if (updateActions == UPDATE_AND_PRINT_BAR) {
                    WebserviceLocal.updateOrder(app, convertToJSON(), printCustomerTicketNoHeader);
                } else {
                    WebserviceLocal.updateOrder(app, convertToJSON(), unloadAndHide);
                }
            } catch (Exception e) {
                // Any exception while building or sending hides the wait dialog and shows its
                // text.
                progressDialog.dismiss();
                new AlertDialog.Builder(app).setMessage("order: " + e.toString()).create().show();
            }
        }
    };

    /**
     * Onclick handler for the "SMS" button.
     */
    private final View.OnClickListener sendSMS = view -> {
        // An SMS needs a token from the settings and an online connection, and both are checked
        // before the remaining credit is asked for.
        String smsToken = app.prefs.smsToken().get();
        if (smsToken.isEmpty()) {
            Popup.dialog("Token non renseigné", "Le token d'accès pour les SMS n'est pas renseigné. Merci de le renseigner dans les paramètres.");
        } else if (!Network.isOnline(app)) {
            Popup.dialog("Accès à Internet", "Aucun accès à Internet détecté. Vous ne pourrez pas envoyer de SMS. Merci de vérifier votre connexion");
        } else {
            WebserviceRemote.getSMSData(networkHelper, smsToken, new NetworkHelper.Callback() {
                @Override
                public boolean onSuccess(JSONObject data) {
                    if (data != null) {
                        // A missing count reads as 0, which ends in the "no units left" message.
                        numSMSAvailable = data.optInt("numSMS", 0);
                        if (numSMSAvailable > 0) {
                            // This callback runs on the network thread.
                            handler.post(() -> askForSmsContent());
                        } else {
                            Popup.dialog("Vous n'avez pas d'unités restantes.", "Vous n'avez pas d'unités restantes pour envoyer un SMS au client.");
                        }
                    }
                    return true;
                }
            });
        }
    };

    /**
     * Opens the order screen without passing this order.
     */
    private final View.OnClickListener switchAndLoad = view -> Fragments.replace(new FragmentOrder_(), "Order");

    /**
     * Onclick handler for the "Encaisser" button.
     */
    final View.OnClickListener sendOrderAndPayin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A positive total is paid; an empty basket and a negative total each get their own
            // message.
            if (order.totalPrice > 0) {
                // Split payment is offered only when enabled, with more than one simple line and
                // no discount line.
                if (app.prefs.multiplePayinEnabled().get() && (order.getNumItemSimple() > 1) && !order.hasDiscounts()) {
                    Popup.dialog("Encaissement", "Comment souhaitez-vous encaisser?", "Séparément", "En une fois", onMultiplePayin, onSinglePayin);
                } else {
                    onSinglePayin.run();
                }
            } else if (order.totalPrice == 0) {
                Popup.dialog(
                        "Panier",
                        "Le panier est vide.");
            } else {
                Popup.dialog(
                        "Panier",
                        "Le price ne peut être inférieur à 0. Veuillez enlever des promotions.");
            }
        }
    };

    final NetworkHelper.Callback printCustomerTicket = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            // These print callbacks pass null to unloadAndHide, since the reply is not needed
            // after printing.
            PrinterHelper.printCustomerTicket(order.idLocal, order, -1);
            unloadAndHide.onSuccess(null);
            return true;
        }
    };

    final NetworkHelper.Callback printCustomerTicketNoHeader = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            PrinterHelper.printCustomerTicketNoHeader(order.idLocal, order, false);
            unloadAndHide.onSuccess(null);
            return true;
        }
    };

    final NetworkHelper.Callback printKitchenTicket = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(JSONObject data) {
            // Kitchen tickets carry this device's name.
            PrinterHelper.printKitchenTickets(order.idLocal, order, Application.DEVICE_NAME);
            unloadAndHide.onSuccess(null);
            return true;
        }
    };

    final NetworkHelper.Callback printAllTickets = new NetworkHelper.Callback() {
        @Override
        public boolean onSuccess(final JSONObject data) {
            // A missing reply or a missing "orderId" counts as not saved. The wait dialog is
            // closed, a message shown and false returned, and the basket stays open.
            int txId = (data == null) ? -1 : data.optInt("orderId", -1);

            if (txId == -1) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Popup.dialog("Commande non enregistrée", "L'imprimante n'est pas disponible.");
                return false;
            }

            // the new order's number is in the reply
            int idLocal = data.optInt("idLocal", -1);
            // The tickets use the order number from the reply, because the order object still has
            // none.
            PrinterHelper.printKitchenTickets(idLocal, order, Application.DEVICE_NAME);
            PrinterHelper.printCustomerTicketNoHeader(idLocal, order, false);
            closeTab.onSuccess(data);
            return true;
        }
    };

    /**
     * Number of fidelity points that would be added for this order.
     */
    private int numFidelityPointsToAdd;

    /**
     * "paiement simple"
     */
    final Runnable onSinglePayin = new Runnable() {
        @Override
        public void run() {
            // The total is shown on the customer display before the dialog opens.
            app.vfd.alignLeftRight("Total a payer:", Price.format(order.totalPrice));
            // When a free article is earned the payment waits. onEvent(AddItem) resumes it when
            // the chosen ItemFidelityDiscount is added.
            if (freeArticle) {
                // the payment goes on once the offered item is added to the basket
                fastCashType = null;
                Fragments.dialog(DialogSelectItemToOffer_.builder().order(order).build(), "ItemToOffer");
            } else {
                Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).callback(onPayValidated).build(), "payin");
            }
        }
    };

    /**
     * Fast cash in buttons, the payment type is the tag of the button.
     */
    @Click({2131821036, 2131821037, 2131821038, 2131821039})
    protected void fastCashIn(final View view) {
        // Bound to the four fast cash-in buttons. Each button's tag holds its payment type: "CB"
        // and "CASH" pay the whole total at once, while "TR" and "AVOIR" open the payin dialog.
        if (order != null) {
            if (order.totalPrice == 0) {
                Popup.dialog(
                        "Panier",
                        "Le panier est vide.");
            } else if (order.totalPrice < 0) {
                Popup.dialog(
                        "Panier",
                        "Le prix ne peut être inférieur à 0. Veuillez enlever des promotions.");
            } else {
                // Unlike sendOrder, the stock check here runs only when the stocks module is on.
                if (Application.MODULE_STOCKS && !forceStock) {
                    // check if we have enough stuff in stock
                    String missingStocks = checkStocks();
                    if (missingStocks != null) {
                        Popup.dialog("Stocks", missingStocks, "Continuer", "Annuler", () -> {
                            forceStock = true;
                            fastCashIn(view);
                        });
                        return;
                    }
                }
                // Cleared on every path that reaches payment, so the bypass covers only this pass.
                forceStock = false;

                // The payment type is stored, and onEvent(AddItem) uses it once the offered item
                // is chosen.
                if (freeArticle) {
                    fastCashType = (String) view.getTag();
                    Fragments.dialog(DialogSelectItemToOffer_.builder().order(order).build(), "ItemToOffer");
                } else {
                    String type = (String) view.getTag();
                    switch (type) {
                        case "CB": {
                            Bundle args = new Bundle();
                            args.putLong("cb", order.totalPrice);
                            args.putLong("cash", 0);
                            args.putLong("tr", 0);
                            args.putLong("avoir", 0);
                            args.putLong("check", 0);
                            args.putLong("avoirToPrint", avoirToPrint);
                            args.putLong("giveBack", 0);
                            onPayValidated.send(0, args);
                            break;
                        }
                        case "CASH": {
                            Bundle args = new Bundle();
                            args.putLong("cb", 0);
                            args.putLong("cash", order.totalPrice);
                            args.putLong("tr", 0);
                            args.putLong("avoir", 0);
                            args.putLong("check", 0);
                            args.putLong("avoirToPrint", avoirToPrint);
                            args.putLong("giveBack", 0);
                            // The bundle mimics a payin dialog result, read by onPayValidated
                            // exactly as a dialog's would be.
                            args.putBoolean("singlePayment", true);
                            onPayValidated.send(0, args);
                            break;
                        }
                        case "TR":
                            app.vfd.alignLeftRight("Total a payer:", Price.format(order.totalPrice));
                            Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).paymentTypeToSelect(Payment.RESTO_TICKET).callback(onPayValidated).build(), "payin");
                            break;
                        case "AVOIR":
                            app.vfd.alignLeftRight("Total a payer:", Price.format(order.totalPrice));
                            Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(true).paymentTypeToSelect(Payment.AVOIR).callback(onPayValidated).build(), "payin");
                            break;
                    }
                }
            }
        }
    }

    /**
     * "Paiement groupé".
     */
    final Runnable onMultiplePayin = new Runnable() {
        @Override
        public void run() {
            // Split payment: onPayValidated adds each amount to what is already on the order.
            Fragments.dialog(DialogPayin_.builder().order(order).singlePayment(false).callback(onPayValidated).build(), "payin");
        }
    };

    /**
     * Ask for the content of the SMS, then send it.
     */
    final void askForSmsContent() {
        // Builds the SMS dialog. The counters and the warnings follow each edit, and "Envoyer"
        // sends the text with the order's phone number and the token.
        View view = LayoutInflater.from(app).inflate(R.layout.dialog_sms_content, null);
        final EditText editSmsContent = (EditText) view.findViewById(R.id.editSmsContent);
        final TextView txtNumChar = (TextView) view.findViewById(R.id.txtNumChar);
        final TextView txtNumSMS = (TextView) view.findViewById(R.id.txtNumSMS);
        final View txtWarning1 = view.findViewById(R.id.txtWarning1);
        final TextView txtWarning2 = (TextView) view.findViewById(R.id.txtWarning2);
        txtWarning2.setText("Seule une partie du message sera envoyé.");

        // show the number of characters and SMS needed
        editSmsContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int numChar = editable.length();
                txtNumChar.setText(Integer.toString(numChar));
                // One SMS per 160 characters, plus one: 0 to 159 characters count 1, 160 count 2.
                // The warnings appear when this exceeds numSMSAvailable.
                int numSMS = (numChar / 160) + 1;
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

        new AlertDialog.Builder(app)
                .setMessage("Veuillez entrer le contenu du SMS:")
                .setView(view)
                .setPositiveButton("Envoyer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = editSmsContent.getText().toString();

                        // build the SMS object
                        JSONObject message = new JSONObject();
                        try {
                            // If building the JSON fails, nothing is sent.
                            message.put("customer_phone", order.customerPhone);
                            message.put("message", content);
                            message.put("token", app.prefs.smsToken().get());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        WebserviceRemote.sendSMS(networkHelper, message.toString(), new NetworkHelper.Callback() {
                            @Override
                            public boolean onSuccess(JSONObject data) {
                                Popup.dialog("SMS Envoyé", "Le SMS a été envoyé avec succès.");
                                return true;
                            }
                        });
                    }
                })
                .setNegativeButton("Annuler", null)
                .show()
                .setOnDismissListener(dialog -> Utils.hideKeyboard(app));
    }

    @ItemClick(R.id.listItems)
    protected void showBasketItem(int position) {
        // Lines are read-only in the current and delivery layouts, and an open "buy" dialog stops
        // a second one from opening.
        if (alternativeLayout || (getFragmentManager().findFragmentByTag("buy") != null)) {
            return;
        }
        BaseItem item = adapterBasket.getItem(position);
        if (item instanceof ItemSimple) {
            Fragments.dialog(DialogBuy_.builder().item((ItemSimple) item).pos(position).build(), "buy");
        }
    }

    @ItemLongClick(R.id.listItems)
    protected void changeItemPrice(int position) {
        // A long click changes the price only of simple lines and only while the order can still
        // be edited.
        if ((layoutType == LAYOUT_NEW_ORDER) || (layoutType == LAYOUT_UPDATE_ORDER)) {
            BaseItem item = adapterBasket.getItem(position);
            if (item instanceof ItemSimple) {
                ItemSimple itemSimple = (ItemSimple) item;
                Fragments.dialog(DialogChangePrice_.builder().item(itemSimple).pos(position).build(), "ChangePrice");
            }
        }
    }

    private void displayType() {
        // The delivery block is shown only for delivery orders. With the services preference, the
        // route and contact fields are hidden.
        llDelivery.setVisibility((order.type == OrderType.COMMANDE_A_LIVRER) ? View.VISIBLE : View.GONE);
        if (order.type == OrderType.COMMANDE_A_LIVRER) {
            if (app.prefs.displayDeliveryOrdersServices().get()) {
                route.setVisibility(View.GONE);
                txtPhoneNumber.setVisibility(View.GONE);
                txtAddressMain.setVisibility(View.GONE);
                txtAddressCity.setVisibility(View.GONE);
            } else {
                route.setVisibility(View.VISIBLE);
                txtPhoneNumber.setVisibility(View.VISIBLE);
                txtAddressMain.setVisibility(View.VISIBLE);
                txtAddressCity.setVisibility(View.VISIBLE);
            }
        }

        // Buttons change only in the new-order layout. A delivery takes "Valider" through
        // validateDelivery and loses fast cash-in; other types get "En attente" and "Encaisser".
        if (layoutType == LAYOUT_NEW_ORDER) {
            if (order.type == OrderType.COMMANDE_A_LIVRER) {
                btnSendOrder.setVisibility(View.GONE);
                btnSendOrderAndPayin.setText("Valider");
                btnSendOrderAndPayin.setOnClickListener(validateDelivery);
                llCancel.setVisibility(View.GONE);

                if (app.prefs.fastCashIn().get()) {
                    llFastCashIn.setVisibility(View.GONE);
                }
            } else {
                btnSendOrder.setVisibility(View.VISIBLE);
                btnSendOrderAndPayin.setText("Encaisser");
                btnSendOrderAndPayin.setOnClickListener(sendOrderAndPayin);
                if (app.prefs.fastCashIn().get()) {
                    llFastCashIn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onEvent(ButtonCutTicket.Clicked event) {
        // A cut line is a separator for merging, like ItemNext.
        order.addItem(new ItemCut());
        adapterBasket.notifyDataSetChanged();
    }

    public void onEvent(ButtonDiscount.Clicked event) {
        showDialogDiscount();
    }

    public static class HideEvent {
    }

    public void onEvent(ButtonCancelOrder.Clicked event) {

        // prompt for a reason
        final EditText input = new EditText(app);
        // A three-line text field for the reason, with suggestions turned off.
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setLines(3);
        new AlertDialog.Builder(app)
                .setTitle("Raison de l'annulation")
                .setView(input)
                .setPositiveButton("Valider", (dialog, which) -> {
                    // The status request carries the app id, the order id and the cancel status
                    // code; the reason is then saved with the order.
                    String cancelReason = input.getText().toString().trim();
                    try {
                        JSONObject newStatusData = new JSONObject();
                        newStatusData.put("idApp", app.prefs.appId().get());
                        newStatusData.put("idOrder", order.id);
                        newStatusData.put("status", OrderStatus.COMMANDE_ANNULEE.code);
                        if (!app.prefs.useLocalWebservice().get()) {
                            progressDialog.show();
                        }
                        WebserviceLocal.changeStatus(app, newStatusData, new FragmentBasketCancelReasonCallback(FragmentBasket.this, cancelReason));
                    } catch (JSONException e) {
                    }
                })
                .setNegativeButton("Annuler", (dialog, which) -> dialog.cancel())
                .show();
    }

    public void onEvent(ButtonUpdateOrder.Clicked event) {
        // The order is reopened in the order screen as an update, which reloads this basket with
        // isUpdate set. This basket leaves the Bus first: Android 8+ starts the new screen before
        // this one stops, and this basket would take the order posted for the new one.
        Bus.unregister(this);
        Fragments.replace(FragmentOrder_.builder().isUpdate(true).order(order).build(), "Order");
    }

    public void onEvent(HideEvent event) {
        // Only a visible basket is hidden, and nothing is done when the view does not exist.
        if ((getView() != null) && (getView().getVisibility() == View.VISIBLE)) {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    private void showDialogDiscount() {
        if (order.totalPrice > 0) {
            Fragments.dialog(DialogDiscount_.builder().maxDiscount(order.totalPrice).callback(onPromotionValidated).build(), "promotion");
        } else {
            Popup.dialog("Promotion", "Le panier est vide.");
        }
    }

    public void onEvent(Events.OrderTypeChanged event) {
        if (order != null) {
            // iterator for safe deletion while iterating on the list
            Iterator<BaseItem> it = order.items.iterator();
            // Lines not available in the new mode are removed through the iterator, which keeps
            // the loop valid.
            while (it.hasNext()) {
                BaseItem item = it.next();
                if (!item.isAvailableInThisMode(event.orderType)) {
                    it.remove();
                }
            }
            order.calculateTotal();
            adapterBasket.notifyDataSetChanged();
            // The new type is stored before displayType, which reads it.
            order.type = event.orderType;

            displayType();
        }
    }

    public void onEventMainThread(TablettoEvents.ACK event) {
        // The tabletto server's acknowledgement closes the tab without reply data, so the client's
        // last order id is not changed.
        closeTab.onSuccess(null);
    }

    private void updateNumFidelityPointsToAdd() {
        final long minAmount = app.prefs.fidelityMinAmount().get();
        // Only a total strictly above the minimum counts. A client who already has 10 or more
        // points earns a free article and no new point; below that, the order adds 1 point, and a
        // total at or below the minimum adds none.
        if (order.totalPrice > minAmount) {
            if ((client.fidelityPoints + 1) > 10) {
                freeArticle = true;
                numFidelityPointsToAdd = 0;
            } else {
                numFidelityPointsToAdd = 1;
            }
        } else {
            numFidelityPointsToAdd = 0;
        }
    }
}
