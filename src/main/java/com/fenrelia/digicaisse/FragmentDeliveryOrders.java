/*
 * Lists delivery orders taken from refreshed order data, lets the user filter them by delivery
 * employee, select orders, record payments through a keypad and settle the selected orders. On
 * creation a background load of employee names waits on a shared lock until the UI thread has
 * built the action-bar spinner, then wires the adapters on the UI thread. Event-bus handlers keep
 * the list in step with refreshes and status changes. Selecting orders raises the amount left to
 * pay in, payments lower it, and validate spreads the recorded payments over the selected orders
 * and saves them to the database.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterDelivery;
import com.fenrelia.digicaisse.adapters.AdapterPayment;
import com.fenrelia.digicaisse.adapters.AdapterPayment.PaymentEntry;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;
import com.fenrelia.digicaisse.models.PayinKeypad;
import com.fenrelia.digicaisse.models.PayinKeypad.AddPayment;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResourceType")
@EFragment(R.layout.fragment_delivery_orders)
public class FragmentDeliveryOrders extends HardwareAcceleratedFragment {

	@Bean
	protected AdapterDelivery adapterDelivery;
	@Bean
	protected AdapterPayment adapterPayment;
	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Employee, Integer> employeeDAO;
	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<DBEntryOrder, Integer> ordersDAO;
	@ViewById
	protected ListView listReadying;
	@ViewById
	protected View txtNoOrdersReadying;
	@ViewById
	protected ViewAnimator vaReadying;
	@ViewById
	protected CheckBox cbToggleAll;
	@ViewById
	protected TextView txtCreditHeader, txtCredit, txtAvoir, txtCheck;
	@ViewById
	protected TextView txtCB, txtTR, txtCash, txtLeftToPayin;
	@ViewById
	protected ListView listPayments;
	@ViewById
	protected View llPayments;
	/**
	 * True when a fragment tagged "Order" or "Order_" exists; it picks the action-bar button and
	 * decides whether the order count is published on stop.
	 */
	private boolean fragOrder;
	private TextView txtTitle;
	protected NetworkHelper networkHelper;
	/**
	 * Monitor used to hand off between the background employee load and the UI-thread spinner
	 * creation.
	 */
	private final Object lock = new Object();
	private Application app;
	private Spinner spinDeliveryGuys;
	private LinearLayout actions;
	private ArrayAdapter<String> adapterDeliveryGuys;
	/**
	 * Amount still to be paid in for the selected orders, in the long units used by Price.
	 * Selecting orders raises it and payments lower it; validate only settles when it is zero.
	 */
	private long totalToPayin;
	final Handler handler = new Handler();
	private final List<String> deliveryGuysNames = new ArrayList<String>();
	/**
	 * A row tap performs a click on the row's checkbox, so row taps and checkbox taps share one
	 * selection path.
	 */
	private final OnItemClickListener loadOrderInBasket = (parent, view, position, id) -> {
		View cbSelected = view.findViewById(R.id.cbSelected);
		cbSelected.performClick();
	};
	public static final int ORDERS = 1;
	/**
	 * Set to false after the first list load unless IS_REMOTE_DELIVERY_SERVER is set, so on that
	 * build every refresh reloads the list.
	 */
	private boolean firstDataRefreshed = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();
		txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Commandes en livraison");
	}

	@AfterViews
	@Background
	protected void loadDeliveryGuys() {
		// Cleared first so a repeated run does not duplicate names.
		deliveryGuysNames.clear();
		try {
			List<Employee> deliveryGuys = employeeDAO.queryForAll();
			for (Employee deliveryGuy : deliveryGuys) {
				deliveryGuysNames.add(deliveryGuy.name);
			}
		} catch (SQLException e) {
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
		}

		// Both AfterViews methods run, but this one is on a background thread and needs the
		// spinner built on the UI thread. If the notify came first, the spinner is already
		// non-null and the loop is skipped. The loop also guards against wakeups that arrive
		// before assignment, and an interrupt just retries the wait.
		synchronized (lock) {
			while (spinDeliveryGuys == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		init(deliveryGuysNames);
	}

	@AfterViews
	protected void notifyBackgroundThread() {
		spinDeliveryGuys = new Spinner(app);
		spinDeliveryGuys.setOnItemSelectedListener(filterByDeliveryGuy);
		actions = new LinearLayout(app);
		if (Application.IS_REMOTE_DELIVERY_CLIENT) {
			TextView goToRemoteDeliveryOrders = new TextView(app);
			goToRemoteDeliveryOrders.setText("SC");
			// -1 is the ARGB int 0xFFFFFFFF, which is white.
			goToRemoteDeliveryOrders.setTextColor(-1);
			goToRemoteDeliveryOrders.setTextSize(22.f);
			goToRemoteDeliveryOrders.setBackgroundColor(Color.DKGRAY);
			goToRemoteDeliveryOrders.setPadding(40, 10, 40, 10);
			goToRemoteDeliveryOrders.setOnClickListener(v -> {
				Fragments.replace("RemoteDeliveryOrders_");
			});

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 30;
			goToRemoteDeliveryOrders.setLayoutParams(lp);
			actions.addView(goToRemoteDeliveryOrders);
		}
		// The spinner sits in the action-bar actions view rather than in the fragment layout.
		actions.addView(spinDeliveryGuys);

		// Notifies only after spinDeliveryGuys is assigned, so the waiting loop sees a non-null
		// spinner.
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Checking first avoids adding a second basket when the child fragment manager has
		// restored one.
		if (getChildFragmentManager().findFragmentById(R.id.fragmentBasket) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.fragmentBasket, new FragmentBasket_()).commit();
		}
	}

	@UiThread
	protected void init(final List<String> deliveryGuysNames) {
		// Holds the bare names, so positions in the selection dialog map straight to
		// deliveryGuysNames.
		adapterDeliveryGuys = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, deliveryGuysNames);

		// The extra first entry means spinner position 0 is "no filter" and position n stands for
		// name n-1.
		List<String> deliveryGuysNamesFilter = new ArrayList<String>();
		deliveryGuysNamesFilter.add("Tous les livreurs");
		deliveryGuysNamesFilter.addAll(deliveryGuysNames);
		ArrayAdapter<String> adapterDeliveryGuysFilter = new ArrayAdapter<String>(app,
				R.layout.simple_spinner_item2, deliveryGuysNamesFilter);
		adapterDeliveryGuysFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDeliveryGuys.setAdapter(adapterDeliveryGuysFilter);

		// Recomputes the per-payment totals whenever the adapter's data changes or is invalidated,
		// for example after filtering.
		adapterDelivery.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				updateTotal();
				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				updateTotal();
				super.onInvalidated();
			}
		});
		listReadying.setAdapter(adapterDelivery);
		listReadying.setEmptyView(txtNoOrdersReadying);
		listReadying.setOnItemClickListener(loadOrderInBasket);

		// The credit column stays hidden unless the credit module preference is on.
		if (app.prefs.moduleCredit().get()) {
			txtCreditHeader.setVisibility(View.VISIBLE);
			txtCredit.setVisibility(View.VISIBLE);
		}

		adapterPayment.displaySuperShortNames();
		listPayments.setAdapter(adapterPayment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		networkHelper = new NetworkHelper(app);

		fragOrder = getFragmentManager().findFragmentByTag("Order") != null ||
				getFragmentManager().findFragmentByTag("Order_") != null;
		// On its own screen the home button is shown. Opened over an order screen, a back button
		// pops this fragment instead.
		if (!fragOrder) {
			Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, actions));
		} else {
			ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
			View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
			btnGoBack.setOnClickListener(view -> {
				Fragments.pop();
			});
			Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, actions));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sticky registration delivers the last DataRefreshed event right away, so the list fills
		// without waiting for a new refresh.
		Bus.registerSticky(this);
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
	public void onStop() {
		if (fragOrder) {
			// Published sticky so the order screen can read the count after this fragment stops.
			Bus.postSticky(new NumDeliveryOrders(adapterDelivery.getCount()));
		}
		Bus.unregister(this);
		super.onStop();
	}

	/* EVENTS **********/
	public void onEvent(Events.DataRefreshed event) {
		// Keeps non-web delivery orders and sorts them by the two statuses before handing them to
		// the UI-thread list update.
		if (firstDataRefreshed) {
			JSONObject deliveryOrders = keepDeliveryOrders(event.orders);
			final List<JSONObject> orders = OrdersManager.sortOrders(deliveryOrders, 
					OrderStatus.COMMANDE_RECUE, OrderStatus.COMMANDE_EN_LIVRAISON);
			updateListOrders(orders);
		}
	}

	/**
	 * Builds a new object with the same keys, sharing the order objects, for entries whose guid
	 * does not start with "web_" and whose type is COMMANDE_A_LIVRER. Entries that fail to read as
	 * objects are skipped.
	 */
	private JSONObject keepDeliveryOrders(JSONObject orders) {
		JSONObject newOrders = new JSONObject();
		Iterator<String> orderIds = orders.keys();
		while (orderIds.hasNext()) {
			String orderId = orderIds.next();
			try {
				JSONObject order = orders.getJSONObject(orderId);
				if (!order.optString("guid").startsWith("web_")
						&& OrderType.get(order) == OrderType.COMMANDE_A_LIVRER
				) {
					newOrders.put(orderId, order);
				}
			} catch (JSONException e) {
			}
		}
		return newOrders;
	}

	public void onEventMainThread(MrepEvents.StatusChanged event) {
		Order order = event.order;
		switch (event.newStatus) {
			// Cancelled or finished orders are also removed from the sticky event's map, keyed by
			// the id as a string, so a later sticky delivery does not bring them back.
			case COMMANDE_ANNULEE:
			case COMMANDE_TERMINEE:
				adapterDelivery.remove(order);
				Events.DataRefreshed dataRefreshedEvent =
						Bus.getSticky(Events.DataRefreshed.class);
				if (dataRefreshedEvent != null) {
					String idToRemove = String.valueOf(event.order.id);
					dataRefreshedEvent.orders.remove(idToRemove);
				}
				break;
			case COMMANDE_EN_LIVRAISON:
				// The order is changed in place and the list is then redrawn.
				order.status = OrderStatus.COMMANDE_EN_LIVRAISON;
				adapterDelivery.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	public void onEventMainThread(MrepEvents.UpdateOrderAAA event) {
		Order order = event.order;
		// Only sub-order updates for orders in delivery are applied; other statuses are ignored.
		switch (order.status) {
			case COMMANDE_EN_LIVRAISON:
				adapterDelivery.updateSuborder(event.order);
				break;
			default:
				break;
		}
	}

	@UiThread
	protected void updateListOrders(final List<JSONObject> ordersReadying) {
		// Child index ORDERS (1) of the animator is the list view.
		if (vaReadying.getDisplayedChild() != ORDERS) {
			vaReadying.setDisplayedChild(ORDERS);
		}

		adapterDelivery.setOrders(ordersReadying);
		if (!Application.IS_REMOTE_DELIVERY_SERVER) {
			firstDataRefreshed = false;
		}
	}

	/**
	 * Sums total_price of the filtered orders per payment type; unknown types count nowhere.
	 * Example: cash orders of 1000 and 500 show 1500 in txtCash. With no filtered list yet, the
	 * views are left as they are.
	 */
	private void updateTotal() {
		long cash = 0, cb = 0, tr = 0, avoir = 0, check = 0, credit = 0;
		if (adapterDelivery.filteredOrders == null) {
			return;
		}
		for (JSONObject order : adapterDelivery.filteredOrders) {
			long total = Price.get(order, "total_price");
			switch (Payment.get(order)) {
				case CASH:
					cash += total;
					break;
				case CREDIT:
					credit += total;
					break;
				case CREDIT_CARD:
					cb += total;
					break;
				case AVOIR:
					avoir += total;
					break;
				case CHEQUE:
					check += total;
					break;
				case RESTO_TICKET:
					tr += total;
					break;
				default:
					break;
			}
		}
		txtCash.setText(Price.formatWithSymbol2(cash));
		txtCB.setText(Price.formatWithSymbol2(cb));
		txtTR.setText(Price.formatWithSymbol2(tr));
		txtAvoir.setText(Price.formatWithSymbol2(avoir));
		txtCheck.setText(Price.formatWithSymbol2(check));
		txtCredit.setText(Price.formatWithSymbol2(credit));
	}

	public void onEvent(final OpenSelectionDialog event) {
		//building single choice dialog
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(app);
		builderSingle.setTitle("Veuillez sélectionner le livreur:");
		builderSingle.setNegativeButton("Annuler", (dialog, which) -> dialog.dismiss());

		// which indexes adapterDeliveryGuys. The name goes into the nested "order" object and the
		// app id onto the outer one before the local web-service update. A missing nested object
		// ends the click quietly. JSON errors are ignored and the request is still sent.
		builderSingle.setAdapter(adapterDeliveryGuys, (dialog, which) -> {
			String deliveryGuy = adapterDeliveryGuys.getItem(which);

			final JSONObject order = event.order;
			final JSONObject subOrder = order.optJSONObject("order");
			if (subOrder == null) {
				return;
			}

			try {
				subOrder.put("delivery_guy", deliveryGuy);
				order.put("idApp", app.prefs.appId().get());
			} catch (JSONException e1) {
			}

			WebserviceLocal.updateOrder(app, order, new NetworkHelper.Callback() {
				@Override
				public boolean onSuccess(JSONObject data) {
					// The adapter is updated through the handler, which is bound to the thread
					// that built the fragment.
					handler.post(() -> adapterDelivery.updateSuborder(order));
					return true;
				}
			});
		});

		builderSingle.show();
	}

	public void onEvent(AddPayment event) {
		long value = event.value;
		// A zero amount is ignored, and a larger one is capped at the remainder. Example: 1200
		// left and 2000 entered records 1200, leaving 0 and turning the keypad off.
		if (value != 0) {
			if (value > totalToPayin) {
				value = totalToPayin;
			}
			adapterPayment.add(event.payment.code, value);
			offsetRemainingPrice(-value);
		}
	}

	@Click
	protected void validate() {
		// Settles in three stages: check the guards, total the payments by type, then allocate
		// them to orders. With orders selected but no payments, nothing happens.
		if (adapterDelivery.selectedOrders.isEmpty()) {
			Popup.dialog("Total", "Merci de sélectionner les commandes à décaisser.");
		} else if (adapterPayment.isEmpty()) {
		} else if (totalToPayin != 0) {
			Popup.dialog("Total", "Merci de compléter le total à payer.");
		} else {
			// CREDIT and AVOIR amounts are not carried into the per-order payment fields.
			long cashPaid = 0, cbPaid = 0, trPaid = 0, checkPaid = 0;
			for (PaymentEntry stub : adapterPayment.payments) {

				switch (Payment.get(stub.type)) {
					case CASH:
						cashPaid += stub.value;
						break;
					case CREDIT:
						break;
					case CREDIT_CARD:
						cbPaid += stub.value;
						break;
					case AVOIR:
						break;
					case CHEQUE:
						checkPaid += stub.value;
						break;
					case RESTO_TICKET:
						trPaid += stub.value;
						break;
					default:
						break;
				}

			}
			// Each order's outstanding amount is total_price minus its recorded cb, cash, tr and
			// check. It is filled from card, then cash, tr and check, and leftovers carry on to
			// the next order in map order. Example: orders of 1000 and 800 with card 1500 and cash
			// 300: the first takes card 1000, the second card 500 and cash 300.
			for (JSONObject jsonOrder : adapterDelivery.selectedOrders.values()) {
				try {

					int orderId = jsonOrder.optInt("idCommande");
					DBEntryOrder dbEntryOrder = ordersDAO.queryForId(orderId);
					try {
						JSONObject order = jsonOrder.getJSONObject("order");
						JSONObject payments = order.optJSONObject("payments");
						if (payments == null) {
							payments = new JSONObject();
							order.put("payments", payments);
						}
						long cb = Price.get(payments, "cb");
						long cash = Price.get(payments, "cash");
						long tr = Price.get(payments, "tr");
						long check = Price.get(payments, "check");
						long total = Price.get(jsonOrder, "total_price");
						total -= cb + cash + tr + check;
						if (total > 0) {
							if (cbPaid > 0) {
								if (cbPaid <= total) {
									cb += cbPaid;
									total -= cbPaid;
									cbPaid = 0;
								} else {
									cb += total;
									cbPaid -= total;
									total = 0;
								}
								payments.put("cb", Price.format(cb));
							}
							if (total > 0 && cashPaid > 0) {
								if (cashPaid <= total) {
									cash += cashPaid;
									total -= cashPaid;
									cashPaid = 0;
								} else {
									cash += total;
									cashPaid -= total;
									total = 0;
								}
								payments.put("cash", Price.format(cash));
							}
							if (total > 0 && trPaid > 0) {
								if (trPaid <= total) {
									tr += trPaid;
									total -= trPaid;
									trPaid = 0;
								} else {
									tr += total;
									trPaid -= total;
									total = 0;
								}
								payments.put("tr", Price.format(tr));
							}
							if (total > 0 && checkPaid > 0) {
								if (checkPaid <= total) {
									check += checkPaid;
									total -= checkPaid;
									checkPaid = 0;
								} else {
									check += total;
									checkPaid -= total;
									total = 0;
								}
								payments.put("check", Price.format(check));
							}
						}
						// Only an exact zero settles an order: it leaves the list, loses
						// idCommande and is marked COMMANDE_TERMINEE. Otherwise it is saved
						// unselected, including when past payments exceed its price. Either way
						// the JSON is written back to the database row.
						if (total == 0) {
							adapterDelivery.remove(jsonOrder);
							jsonOrder.remove("idCommande");
							dbEntryOrder.status = OrderStatus.COMMANDE_TERMINEE.code;
						} else {
							jsonOrder.put("isSelected", false);
						}
						dbEntryOrder.order = jsonOrder.toString();
						ordersDAO.update(dbEntryOrder);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
			// Moving the spinner back to position 0 fires the filter listener, which refreshes the
			// list. If it is already at 0, the adapter is notified directly.
			if (spinDeliveryGuys.getSelectedItemPosition() != 0) {
				spinDeliveryGuys.setSelection(0);
			} else {
				adapterDelivery.notifyDataSetChanged();
			}

			// Resets the payment state so the next settlement starts from nothing selected and
			// nothing paid.
			adapterPayment.clear();
			totalToPayin = 0;
			txtLeftToPayin.setText(Price.ZERO);
			cbToggleAll.setChecked(false);
			Bus.post(new FragmentBasket.HideEvent());
			llPayments.setVisibility(View.GONE);
			adapterDelivery.selectedOrders.clear();
		}
	}

	@ItemClick(R.id.listPayments)
	protected void removePayment(int position) {
		PaymentEntry stub = adapterPayment.remove(position);
		offsetRemainingPrice(stub.value);
	}

	private void offsetRemainingPrice(long value) {
		// The keypad is turned on when the remainder rises from zero and off when it returns to
		// zero. Example: selecting 800 from 0 activates it, and a payment of 800 brings it to 0
		// and deactivates it.
		if (totalToPayin == 0 && value > 0) {
			Bus.post(new PayinKeypad.Activate());
		}
		totalToPayin += value;
		txtLeftToPayin.setText(Price.formatWithSymbol2(totalToPayin));
		if (totalToPayin == 0) {
			Bus.post(new PayinKeypad.Deactivate());
		}
	}

	private final OnItemSelectedListener filterByDeliveryGuy = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is "all delivery guys" and clears the filter. Any other position filters
			// by that name and hides the basket.
			if (position == 0) {
				adapterDelivery.getFilter().filter(null);
			} else {
				adapterDelivery.getFilter().filter((String) spinDeliveryGuys.getSelectedItem());
				Bus.post(new FragmentBasket.HideEvent());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Bus event asking for the delivery-guy choice dialog for one order JSON.
	 */
	public static class OpenSelectionDialog {
		public final JSONObject order;

		public OpenSelectionDialog(JSONObject order) {
			this.order = order;
		}
	}

	/**
	 * Sticky bus event carrying the number of delivery orders in the adapter when this fragment
	 * stops.
	 */
	public static class NumDeliveryOrders {
		final int numOrders;

		public NumDeliveryOrders(int numOrders) {
			this.numOrders = numOrders;
		}
	}

	@Click(R.id.cbToggleAll)
	protected void toggleAll() {
		boolean shouldSelect = cbToggleAll.isChecked();
		for (JSONObject order : adapterDelivery.filteredOrders) {
			int idCommande = order.optInt("idCommande");
			boolean isSelected = adapterDelivery.selectedOrders.containsKey(idCommande);
			if (isSelected != shouldSelect) {
				if (shouldSelect) {
					adapterDelivery.selectedOrders.put(idCommande, order);
				} else {
					adapterDelivery.selectedOrders.remove(idCommande);
				}
				long price = Price.get(order, "total_price");
				offsetRemainingPrice(shouldSelect ? price : -price);
			}
		}
		if (!shouldSelect) {
			removeExcessPayments();
		}
		adapterDelivery.notifyDataSetChanged();
	}

	/**
	 * Bus event carrying the JSON of an order whose selection was toggled.
	 */
	public static class ToggleOrderEvent {
		public final JSONObject order;

		public ToggleOrderEvent(JSONObject order) {
			this.order = order;
		}
	}

	public void onEvent(ToggleOrderEvent event) {
		// SetOrder is posted sticky even when parsing yields null.
		Order order = Order.fromJSON(event.order);
		Bus.postSticky(new MrepEvents.SetOrder(order));
		if (order != null) {
			// The sign comes from whether the order is in selectedOrders now: present adds its
			// price, absent subtracts it and trims payments.
			boolean isSelected = adapterDelivery.selectedOrders.containsKey(order.id);
			offsetRemainingPrice(isSelected ? order.totalPrice : -order.totalPrice);
			if (!isSelected) {
				removeExcessPayments();
			}
		}

		checkIfAllSelected();
	}

	/**
	 * Runs when orders are unselected: payments above the selected orders' total are removed.
	 */
	private void removeExcessPayments() {
		// Totals selected orders over allOrders, not just the filtered ones, so selections hidden
		// by a filter still count. Payments are then dropped from the end until they no longer
		// exceed that total. Example: a selected 1000 with payments 600 and 700 drops the 700 and
		// returns it to the remainder.
		long totalOrders = 0;
		for (JSONObject jsonOrder : adapterDelivery.allOrders) {
			if (adapterDelivery.selectedOrders.containsKey(jsonOrder.optInt("idCommande"))) {
				totalOrders += Price.get(jsonOrder, "total_price");
			}
		}
		long totalPayments = 0;
		for (PaymentEntry stub : adapterPayment.payments) {
			totalPayments += stub.value;
		}
		if (totalPayments > totalOrders) {
			ListIterator<PaymentEntry> it = adapterPayment.payments.listIterator(adapterPayment.payments.size());
			while (it.hasPrevious() && totalPayments > totalOrders) {
				long val = it.previous().value;
				it.remove();
				totalPayments -= val;
				offsetRemainingPrice(val);
			}
			adapterPayment.notifyDataSetChanged();
		}
		// Any gap between payments and the orders' total leaves the keypad turned on.
		if (totalPayments != totalOrders) {
			Bus.post(new PayinKeypad.Activate());
		}
	}

	private void checkIfAllSelected() {
		// A null or empty filtered list leaves the toggle-all box unchecked. Otherwise it is
		// checked only when every filtered order is selected.
		boolean isAllSelected = true;
		if (adapterDelivery.filteredOrders == null || adapterDelivery.filteredOrders.isEmpty()) {
			isAllSelected = false;
		} else {
			for (JSONObject order : adapterDelivery.filteredOrders) {
				if (!adapterDelivery.selectedOrders.containsKey(order.optInt("idCommande"))) {
					isAllSelected = false;
					break;
				}
			}
		}
		cbToggleAll.setChecked(isAllSelected);
	}

	@Click
	protected void showPayments() {
		// Shows or hides the recorded payments panel on each click.
		if (llPayments.getVisibility() == View.VISIBLE) {
			llPayments.setVisibility(View.GONE);
		} else {
			llPayments.setVisibility(View.VISIBLE);
		}
	}
}
