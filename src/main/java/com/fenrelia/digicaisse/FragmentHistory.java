/*
 * Shows one day of orders from the local webservice, with the count and total of finished orders,
 * and prints day or month Z tickets. The shared from/to pair holds the shown range. onCreate sets
 * it to today 02:00 through tomorrow 02:00, a DateChangedEvent moves it, and fetch sends it in
 * seconds to getAllOrders. The sortOrders callback recomputes the counters and passes the list to
 * updateOrdersList on the UI thread. Bus events patch adapter rows, but only while the fragment is
 * between onStart and onStop.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterHistory;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_history)
public class FragmentHistory extends NetworkFragment {

	/**
	 * Child indexes of vaLoadingOrders: the loading view and the orders list view.
	 */
	public static final int LOADING = 0;
	public static final int ORDERS = 1;
	ProgressDialog progressDialog;
	Application app;
	/**
	 * Inclusive start of the shown range; to is its exclusive end one day later. fetch and the day
	 * Z ticket both read these, so changing them changes what later requests cover.
	 */
	final MutableDateTime from = new MutableDateTime();
	private final MutableDateTime to = new MutableDateTime();
	/**
	 * Request body reused by every fetch; its two date keys are overwritten each time.
	 */
	private final JSONObject data = new JSONObject();
	/**
	 * Recomputed in sortOrders and decremented on deletion; both count only orders in
	 * COMMANDE_TERMINEE status.
	 */
	private int numFinishedOrders;
	private long total;
	private View dateSelector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = ((Application) getActivity());

		progressDialog = new ProgressDialog(app);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Actualisation des statistiques en ligne. " +
				"Appuyez en dehors du popup pour passer cette étape...");
		// Dismissing the dialog, including by touching outside it, stops the stats sync that
		// showZday starts.
		progressDialog.setOnDismissListener(dialog -> {
			progressDialog.dismiss();
			SyncForStats.forceStop();
		});

		dateSelector = new DateSelector(app);

		try {
			// Setting hour 2 throws on a day where that local hour does not exist because of a
			// daylight-saving change, so 03:00 is used instead.
			from.setHourOfDay(2);
		} catch (IllegalArgumentException ex) {
			Crashlytics.logException(ex);
			Crittercism.logHandledException(ex);
			from.setHourOfDay(3);
		}
		from.setMinuteOfHour(0);
		from.setSecondOfMinute(0);
		from.setMillisOfSecond(0);

		try {
			to.setHourOfDay(2);
		} catch (IllegalArgumentException ex) {
			Crashlytics.logException(ex);
			Crittercism.logHandledException(ex);
			to.setHourOfDay(3);
		}
		to.setMinuteOfHour(0);
		to.setSecondOfMinute(0);
		to.setMillisOfSecond(0);
		// to becomes the same hour on the next day, so the range covers one day, e.g. 02:00 today
		// to 02:00 tomorrow.
		to.addDays(1);
	}

	@ViewById protected ViewAnimator vaLoadingOrders;
	@ViewById protected ListView listOrders;
	@ViewById protected View txtNoOrders;
	@ViewById protected TextView txtTotalPrice, txtNumOrders,
			txtCash, txtCheck, txtCB, txtAvoir, txtTR, txtPayments;
	@Bean protected AdapterHistory adapterHistory;
	
	@AfterViews
	protected void init() {
		listOrders.setAdapter(adapterHistory);
		txtTotalPrice.setText(Price.ZERO);

		// In LE_SPECIALE mode the payments breakdown is hidden, and askToDelete does nothing.
		if (Application.LE_SPECIALE) {
			txtPayments.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, Actionbar.EMPTY));

		fetch();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bus events that arrive while the fragment is stopped update neither the list nor the
		// progress dialog.
		Bus.register(this);
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	@ItemClick(R.id.listOrders)
	protected void showContent(JSONObject jsonOrder) {
		// Rows are raw JSON objects, so each one is turned into an Order for the content dialog.
		Order order = Order.fromJSON(jsonOrder);

		Fragments.dialog(DialogShowOrderContent_.builder()
				.order(order)
				.build(), "orderContent");
	}

	@ItemLongClick(R.id.listOrders)
	protected void askToDelete(final JSONObject jsonOrder) {
		if (!Application.LE_SPECIALE) {
			// Without the local webservice only payment correction is offered. With it, a popup
			// lets the user choose between correction and deleting the order from the local
			// database.
			if (!app.prefs.useLocalWebservice().get()) {
				Fragments.dialog(DialogCorrectionPayment_.builder()
						.strOrder(jsonOrder.toString())
						.build(), "CorrectionPayment_");
			} else {
				Popup.dialog("Action", "Quel action souhaitez-vous réaliser?",
						"Correction paiements",
						"Suppression commande",
						() -> Fragments.dialog(DialogCorrectionPayment_.builder()
								.strOrder(jsonOrder.toString())
								.build(), "CorrectionPayment_"),
						() -> {
							boolean success = true;

							int id = jsonOrder.optInt("idCommande");
							try {
								Dao<DBEntryOrder, Integer> ordersDao =
										DBHelper.getHelper(app).getOrdersDao();
								// deleteById returns the number of rows removed. Any count other
								// than one, including zero for an unknown id, is a failure and
								// leaves the list and counters unchanged.
								if (ordersDao.deleteById(id) != 1) {
									success = false;
								}

								if (success) {
									adapterHistory.remove(jsonOrder);
									// Seules les commandes terminées sont comptées
									if (OrderStatus.get(jsonOrder) == OrderStatus.COMMANDE_TERMINEE) {
										// E.g. with 5 finished orders totalling 10000, deleting a
										// finished order of 2500 leaves 4 and 7500; other orders
										// leave the counters as they are.
										numFinishedOrders--;
										total -= Price.get(jsonOrder, "total_price");
									}

									String strNumFinishedOrders = String.valueOf(numFinishedOrders);
									String strTotal = Price.formatWithSymbol2(total);

									txtNumOrders.setText(strNumFinishedOrders);
									txtTotalPrice.setText(strTotal);
								} else {
									Popup.toast("La suppression a échoué.");
								}
							} catch (SQLException ex) {
								Crashlytics.logException(ex);
								Crittercism.logHandledException(ex);
								ex.printStackTrace();
							}
						});
			}
		}
	}

	@Click(R.id.showZday)
	protected void showZday() {
		JSONObject data = new JSONObject();
		try {
			// The accept filter widens from "7" to "0;7" when addCanceledOrdersOnZTicket is set;
			// printZmonthTicket builds the same filter.
			if (app.prefs.addCanceledOrdersOnZTicket().get()) {
				data.put("accept", "0;7");
			} else {
				data.put("accept", "7");
			}
			// Seconds, as in fetch, for the day currently shown.
			data.put("date_from", from.getMillis() / 1000);
			data.put("date_to", to.getMillis() / 1000);
		} catch (JSONException ignored) {
		}

		WebserviceLocal.getAllOrders(app, data.toString(), new NetworkHelper.Callback() {
			@Override
			public boolean onSuccess(JSONObject json) {
				// A null or empty reply, or one with a timestamp key, is treated as no orders.
				if (json != null && json.length() > 0 && !json.has("timestamp")) {
					// This day ticket passes 0 here, and the month ticket passes 1.
					PrinterHelper.generateZTicket(app, json, 0, from.toInstant());
					if (app.prefs.useLocalWebservice().get() && app.prefs.syncStats().get()) {
						// The dialog stays open until SyncForStats.Done arrives on the bus or the
						// user dismisses it.
						progressDialog.show();
						BackgroundTask.execute(() -> SyncForStats.doSync(app, app.networkHelper, app.prefs));
					}
				} else {
					Popup.toast("Pas de commandes ce jour là");
				}

				return true;
			}
		});
	}

	@Click(R.id.showZmonth)
	protected void showZmonth() {
		LinearLayout ll = new LinearLayout(app);
		ll.setOrientation(LinearLayout.VERTICAL);
		int p = Utils.dpToPx(app, 10);
		ll.setPadding(p, p, p, p);

		ArrayAdapter<CharSequence> adapterMonth = ArrayAdapter.createFromResource(
				app,
				R.array.months,
				android.R.layout.simple_spinner_item
		);
		adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spinnerMonth = new Spinner(app);
		spinnerMonth.setAdapter(adapterMonth);
		LinearLayout.LayoutParams paramsMonth = new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsMonth.topMargin = Utils.dpToPx(app, 8);
		paramsMonth.gravity = Gravity.CENTER_HORIZONTAL;
		spinnerMonth.setLayoutParams(paramsMonth);

		ArrayAdapter<CharSequence> adapterYear = ArrayAdapter.createFromResource(
				app,
				R.array.years,
				android.R.layout.simple_spinner_item
		);
		adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinnerYear = new Spinner(app);
		spinnerYear.setAdapter(adapterYear);
		// The position is the current year minus 2015, e.g. 2017 preselects position 2.
		spinnerYear.setSelection(new DateTime().getYear() - 2015);
		LinearLayout.LayoutParams paramsYear = new LinearLayout.LayoutParams(Utils.dpToPx(app, 200), LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsYear.topMargin = Utils.dpToPx(app, 20);
		paramsYear.bottomMargin = Utils.dpToPx(app, 20);
		paramsYear.gravity = Gravity.CENTER_HORIZONTAL;
		spinnerYear.setLayoutParams(paramsYear);

		ll.addView(spinnerMonth);
		ll.addView(spinnerYear);

		new AlertDialog.Builder(app)
				.setTitle("Choisissez le mois et l'année")
				.setView(ll)
				.setPositiveButton("OK", (dialogInterface, which) -> {
					// Zero-based month position; printZmonthTicket adds 1.
					int monthOfYear = spinnerMonth.getSelectedItemPosition();
					int year = Integer.parseInt((String)spinnerYear.getSelectedItem());

					printZmonthTicket(monthOfYear, year);
				}).show();
	}

	private void fetch() {
		networkHelper.clear();
		networkHelper.resume();

		try {
			data.put("date_from", from.getMillis() / 1000);
			data.put("date_to", to.getMillis() / 1000);
		} catch (Exception ignored) {
		}

		// Shows the loading child until updateOrdersList switches back to the list.
		if (vaLoadingOrders.getDisplayedChild() != LOADING) {
			vaLoadingOrders.setDisplayedChild(LOADING);
		}

		// Only sortOrders handles the reply; its onGetErrorMessage returns null.
		WebserviceLocal.getAllOrders(app, data.toString(), sortOrders);
	}
	
	@UiThread
	protected void updateOrdersList(List<JSONObject> sortedOrders, String strNumFinishedOrders, String strTotal) {
		if (vaLoadingOrders.getDisplayedChild() != ORDERS) {
			vaLoadingOrders.setDisplayedChild(ORDERS);
		}

		// The empty view is attached once, when the first result arrives.
		if (listOrders.getEmptyView() == null) {
			listOrders.setEmptyView(txtNoOrders);
		}

		adapterHistory.setContent(sortedOrders);

		txtNumOrders.setText(strNumFinishedOrders);
		txtTotalPrice.setText(strTotal);
	}

	private final NetworkHelper.Callback sortOrders = new NetworkHelper.Callback() {
		@Override
		public boolean onSuccess(JSONObject json) {
			// Reset because this callback runs once per fetch on the same fields.
			numFinishedOrders = 0;
			total = 0;

			// TODO double iteration ; cache
			List<JSONObject> sortedOrders = OrdersManager.sortOrders(json);

			// On compte que les commandes terminées
			for (JSONObject order : sortedOrders) {
				if (OrderStatus.get(order) == OrderStatus.COMMANDE_TERMINEE) {
					total += Price.get(order, "total_price");
					numFinishedOrders++;
				}
			}

			final String strNumFinishedOrders = String.valueOf(numFinishedOrders);
			final String strTotal = Price.formatWithSymbol2(total);

			updateOrdersList(sortedOrders, strNumFinishedOrders, strTotal);

			final DateTime today = new DateTime();

			// Compares the calendar day of from with now, so the callback returns false only when
			// today is shown.
			final boolean isToday =
					from.getYear() == today.getYear() &&
							from.getDayOfYear() == today.getDayOfYear();
			return !isToday;
		}

		@Override
		public String onGetErrorMessage(int errorCode) {
			return null;
		}
	};

	/**
	 * Règle la période sur le jour choisi pour un ticket Z
	 */
	private DatePickerDialog.OnDateSetListener printZdayTicket = (view, year, monthOfYear, dayOfMonth) -> {
		if (view.isShown()) {
			// DatePicker months are zero-based and Joda months start at 1, so picker month 0
			// becomes January.
			from.setDate(year, monthOfYear + 1, dayOfMonth);
			to.setDate(from);
			to.addDays(1);

			JSONObject data1 = new JSONObject();
			try {
				data1.put("accept", OrderStatus.COMMANDE_TERMINEE.code);
				data1.put("date_from", from.getMillis() / 1000);
				data1.put("date_to", to.getMillis() / 1000);
			} catch (JSONException ignored) {
			}
		}
	};

	private void printZmonthTicket(int monthOfYear, int year) {
		// Copies keep the shown range untouched and keep from's time of day; the callback below
		// captures these copies.
		final MutableDateTime from = this.from.copy();
		final MutableDateTime to = this.to.copy();
		// E.g. position 2 and year 2017 give 1 March 2017 through 1 April 2017 at that hour.
		from.setDate(year, monthOfYear + 1, 1);
		to.setDate(from);
		to.addMonths(1);

		JSONObject data = new JSONObject();
		try {
			if (app.prefs.addCanceledOrdersOnZTicket().get()) {
				data.put("accept", "0;7");
			} else {
				data.put("accept", "7");
			}
			data.put("date_from", from.getMillis() / 1000);
			data.put("date_to", to.getMillis() / 1000);
		} catch (JSONException ignored) {
		}

		WebserviceLocal.getAllOrders(app, data.toString(), new NetworkHelper.Callback() {
			@Override
			public boolean onSuccess(JSONObject json) {
				if (json != null && json.length() > 0 && !json.has("timestamp")) {
					PrinterHelper.generateZTicket(app, json, 1, from.toInstant());
				}

				return true;
			}
		});
	}

	public void onEvent(DateSelector.DateChangedEvent event) {
		int year = event.time.getYear();
		int dayOfYear = event.time.getDayOfYear();

		// The year is set before the day-of-year so that day 366 is valid when the target year is
		// a leap year. The hour is set again to 02:00, or 03:00 on a daylight-saving gap day.
		from.setYear(year);
		from.setDayOfYear(dayOfYear);
		to.setYear(year);
		to.setDayOfYear(dayOfYear);
		// to becomes the next day; its hour is reset after this, as described above.
		to.addDays(1);
		Utils.setStartHour(from);
		Utils.setStartHour(to);

		fetch();
	}

	public void onEventMainThread(MrepEvents.UpdateOrderAAA2 event) {
		// Rows are matched by idCommande and only the first match is replaced. Orders not in the
		// list are ignored.
		int orderId = event.order.optInt("idCommande");
		for (int i = 0; i < adapterHistory.orders.size(); i++) {
			int orderId_ = adapterHistory.orders.get(i).optInt("idCommande");
			if (orderId_ == orderId) {
				adapterHistory.orders.set(i, event.order);
				adapterHistory.notifyDataSetChanged();
				break;
			}
		}
	}

	@SuppressWarnings("UnusedParameters")
	public void onEventMainThread(SyncForStats.Done event) {
		// Closes the progress dialog that showZday opened for the stats sync.
		progressDialog.dismiss();
	}

	public void onEventMainThread(MrepEvents.StatusChanged event) {
		for (int i = 0; i < adapterHistory.orders.size(); i++) {
			int orderId_ = adapterHistory.orders.get(i).optInt("idCommande");
			if (orderId_ == event.order.id) {
				// The row is rebuilt from the Order and tagged with this device's name under guid.
				JSONObject jsonOrder = event.order.toJSON();
				try {
					jsonOrder.put("guid", app.prefs.deviceName().get());
				} catch (JSONException ignored) {}

				adapterHistory.orders.set(i, jsonOrder);
				adapterHistory.notifyDataSetChanged();
				break;
			}
		}
	}

}
