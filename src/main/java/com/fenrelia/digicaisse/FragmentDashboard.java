/*
 * Drives the register's home screen. It shows or hides shortcut buttons from stored preferences,
 * opens other screens and print dialogs on click, and keeps the online, delivery and current order
 * counters up to date. AndroidAnnotations injects the views and wires the @Click methods, and
 * init() then applies the preference rules once the views exist. Between onStart and onStop the
 * fragment is registered on the bus, whose events refresh the counters, reload data after a sync,
 * redraw the action bar after sign-in and leave the locked panel.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.j256.ormlite.dao.Dao;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Color;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;
import com.fenrelia.digicaisse.manifest2.FragmentProgress_;
import com.fenrelia.digicaisse.manifest2.ManifestManager;
import com.fenrelia.digicaisse.network.Network;

import java.util.Date;
import java.util.Iterator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_dashboard)
public class FragmentDashboard extends NetworkFragment {

	@SystemService protected LayoutInflater inflater;

	@ViewById protected ViewAnimator viewAnimator;
	@ViewById protected View btnUnlock, btnLock, btnTr, btnExpenseAccount, btnOpenCashDrawer, btnOnlineOrders, btnDeliveryOrders, btnCurrentOrders;
	@ViewById protected View btnCustomOnlineOrders, btnRemoteDeliveryOrders;
	@ViewById protected View btnAlloResto, btnHistory, btnStocks, btnCredit, btnTraining, btnCRM;
	@ViewById protected View btnUsers, btnPreparationList, btnShoppingList;
	@ViewById protected View btnStats;
	@ViewById protected ImageView imgOpenDrawer, imgTraining, imgSync;
	@ViewById protected ViewGroup llOrders;

	@Bean public ManifestManager manifestManager;

	@OrmLiteDao(helper = DBHelper.class) protected Dao<Employee, Integer> userDAO;

	@ViewById protected TextView txtNumOnline, txtNumDelivery, txtNumCurrent;
	private SharedPreferences prefs;
	/**
	 * Inflated once in onCreate with the app name, then reused as the middle of every action bar
	 * this screen posts.
	 */
	private TextView txtTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText(getString(R.string.app_name));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With the local webservice on, a fetch starts before the views exist. Returning null lets
		// the class generated from @EFragment inflate R.layout.fragment_dashboard itself.
		if (app.prefs.useLocalWebservice().get()) app.fetch();
		return null;
	}

	@AfterViews
	protected void init() {

		// Later checks can override earlier ones, so their order decides the final visibility. For
		// example, the tablet-client block hides btnTr whatever displayTR says.
		if (!app.prefs.displayTR().get())      btnTr.setVisibility(View.INVISIBLE);
		if (!app.prefs.hasCashDrawer().get()) {
			btnOpenCashDrawer.setClickable(false);
			btnOpenCashDrawer.setAlpha(0.5f);
		}
		if (!app.prefs.displayOnlineOrders().get())  btnOnlineOrders.setVisibility(View.INVISIBLE);
		if (!app.prefs.displayDeliveryOrders().get())  btnDeliveryOrders.setVisibility(View.INVISIBLE);
		// The AlloResto button stays visible when either option is on. With the order form on, it
		// opens the print form instead of a screen (see loadFragment).
		if (!app.prefs.displayAlloResto().get() && !app.prefs.displayOrderForm().get())        btnAlloResto.setVisibility(View.INVISIBLE);
		if (!app.prefs.moduleStocks().get())         btnStocks.setVisibility(View.INVISIBLE);
		if (!app.prefs.moduleCredit().get()  )       btnCredit.setVisibility(View.INVISIBLE);

		if (app.prefs.singleOrderType().get()) {
			btnOnlineOrders.setVisibility(View.INVISIBLE);
			btnDeliveryOrders.setVisibility(View.INVISIBLE);
			btnCurrentOrders.setVisibility(View.INVISIBLE);
		}

		// showNext moves the animator to its next child, the panel used while locked.
		// onEvent(PettyCashSet) moves back with showPrevious, so the two steps must stay paired.
		if (app.prefs.isLocked().get()) {
			viewAnimator.showNext();
			btnLock.setVisibility(View.INVISIBLE);
		}

		if (app.prefs.customOnlineOrders().get()) {
			btnCustomOnlineOrders.setVisibility(View.VISIBLE);
			btnOnlineOrders.setVisibility(View.GONE);
			btnRemoteDeliveryOrders.setVisibility(View.GONE);
		}
		// This runs after the custom online block. When both options are on, the remote delivery
		// button ends up visible and the custom one is hidden.
		if (app.prefs.remoteDeliveryClient().get()) {
			btnRemoteDeliveryOrders.setVisibility(View.VISIBLE);
			btnCustomOnlineOrders.setVisibility(View.GONE);
			btnOnlineOrders.setVisibility(View.GONE);
		}

		removeEmptyOrders();

		if (app.prefs.displayOrderForm().get()) {
			btnAlloResto.findViewById(R.id.imgAlloResto).setVisibility(View.GONE);
			btnAlloResto.findViewById(R.id.txtOrderForm).setVisibility(View.VISIBLE);
		}

		// Placed after the other checks so that it wins over them. setDisplayedChild(0) also
		// replaces the locked panel shown above with the first child.
		if (Application.IS_TABLETTO_CLIENT) {
			btnTr .setVisibility(View.INVISIBLE);
			btnExpenseAccount.setVisibility(View.INVISIBLE);
			btnOpenCashDrawer.setVisibility(View.INVISIBLE);
			btnCRM.setVisibility(View.INVISIBLE);
			btnHistory.setVisibility(View.INVISIBLE);
			btnTraining.setVisibility(View.INVISIBLE);
			btnLock.setVisibility(View.INVISIBLE);
			btnStocks.setVisibility(View.INVISIBLE);
			btnCredit.setVisibility(View.INVISIBLE);
			btnDeliveryOrders.setVisibility(View.INVISIBLE);
			viewAnimator.setDisplayedChild(0);
		}

		if (app.prefs.moduleShoppingList().get()) btnShoppingList.setVisibility(View.VISIBLE);
		if (app.prefs.modulePreparationList().get()) btnPreparationList.setVisibility(View.VISIBLE);

	}

	/**
	 * Removal goes through the iterator, so the key set of OrdersManager.orders can shrink during
	 * the loop without a ConcurrentModificationException.
	 */
	private void removeEmptyOrders() {
		// Remove empty orders, except delivery orders that already have an address
		Iterator<Integer> iterator = OrdersManager.orders.keySet().iterator();
		while(iterator.hasNext()) {
			// The order is read from memory: the preference copy ("order" plus the id) is written
			// only when the order screen stops, after this screen is back.
			Order order = OrdersManager.getOrder(iterator.next());
			// The two ifs nest, so an order is dropped only when it has no items and is not a
			// delivery order with an address.
			if (order.items.isEmpty())
			if ( ! (order.type == OrderType.COMMANDE_A_LIVRER && order.customerAddress != null) )
			{
				iterator.remove();
			}
		}
	}

	@Click(R.id.btnCurrentOrders)
	protected void openOrders() {
		Fragments.replace(new FragmentOrder_(), "Order");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no signed-in user, the bar shows only the title. Otherwise setActionbar adds the
		// user panel on the right.
		if (! State.currentUserName.isEmpty()) {
			setActionbar();
		} else {
			Bus.post(new Actionbar.Events.SetAll(Actionbar.EMPTY, txtTitle, Actionbar.EMPTY));
		}
		// The training flag lives in State, outside this fragment, so the icon is reset from it
		// each time the activity is created.
		imgTraining.setImageResource(State.isInTrainingMode ? R.drawable.training_selected : R.drawable.training);
	}

	/**
	 * Builds the user panel showing State.currentUserName and posts it with the shared title. It
	 * is called again after each sign-in so the name stays current.
	 */
	public void setActionbar() {
		View vi = View.inflate(app, R.layout.actionbar_user, null);
		((TextView) vi.findViewById(R.id.txtUserName)).setText(State.currentUserName);
		// Switching user asks for the next employee's code.
		vi.findViewById(R.id.btnSwitch).setOnClickListener(view -> Popup.dialog("Déconnexion", "Êtes-vous sûr de vouloir vous déconnecter?", "Valider", "Annuler",
				() -> Fragments.dialog(new FragmentAuthenticate_(), "Authenticate")));
		Bus.post(new Actionbar.Events.SetAll(Actionbar.EMPTY, txtTitle, vi));
	}

	// The action bar shows the employee who has just signed in.
	public void onEvent(FragmentAuthenticate.AuthenticatedEvent event) {
		setActionbar();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The customer display is reset to the configured message each time the dashboard becomes
		// visible.
		app.vfd.clearAndDisplay(app.prefs.vfdMessage().get());
		// Registering here and unregistering in onStop keeps the onEvent handlers tied to the
		// visible period of the fragment.
		Bus.registerSticky(this);
		manifestManager.register();
	};

	@Override
	public void onStop() {
		Bus.unregister(this);
		manifestManager.unregister();
		super.onStop();
	};

	@Click(R.id.btnCustomOnlineOrders)
    protected void loadCustomOnlineOrders() {
		Fragments.replace(new FragmentCustomOnlineOrders_(), "CustomOnlineOrders");
	}

	/**
	 * Each listed button carries its destination fragment name as its view tag, which is passed to
	 * Fragments.replace.
	 */
	@Click({R.id.btnOnlineOrders, R.id.btnFastFood, R.id.btnHistory, R.id.btnDeliveryOrders, 2131821167,
			R.id.btnSetup, R.id.btnMenu, R.id.btnPayments, R.id.btnAlloResto, R.id.btnStats,
			R.id.btnStocks, R.id.btnCredit, R.id.btnCRM, R.id.btnTr, R.id.btnUsers,
			R.id.btnPreparationList, R.id.btnShoppingList,
			R.id.btnRemoteDeliveryOrders})
    protected void loadFragment(View view) {
		String fragmentName = (String) view.getTag();
		// With the order form option on, the AlloResto tag prints a form through openOrderForm
		// instead of opening a screen.
		if (fragmentName.equals("AlloResto_") && app.prefs.displayOrderForm().get()) {
			openOrderForm();
		} else {
			view.setClickable(false); // prevent opening two times concurrently
			Fragments.replace(fragmentName);
		}
	}

	@Click(R.id.btnExpenseAccount)
    protected void openExpenseAccount() {
		final View content = inflater.inflate(R.layout.dialog_expense_account, null, false);
		((TextView) content.findViewById(R.id.txtCurrency)).setText(app.prefs.currency().get());
		new AlertDialog.Builder(app)
				.setTitle("Note de frais")
				.setView(content)
				.setPositiveButton("Imprimer", (dialog, whichButton) -> {
					EditText editAmount = (EditText) content.findViewById(R.id.editAmount);
					EditText editNumCustomers = (EditText) content.findViewById(R.id.editNumCustomers);
					EditText editVAT = (EditText) content.findViewById(R.id.editVAT);
					EditText editMessage = (EditText) content.findViewById(R.id.editMessage);
					EditText editNumTickets = (EditText) content.findViewById(R.id.editNumTickets);

					// The first three fields must be non-empty. The ticket count may stay blank
					// and then defaults to 1.
					if (editAmount.length() == 0 || editNumCustomers.length() == 0 || editVAT.length() == 0) {
						Popup.toast("Veuillez remplir les 3 premiers champs.");
					} else {
						long amount = Price.get(editAmount.getText().toString().trim());
						int numCustomers;
						try {
							// A customer count that is not a whole number shows the same toast and
							// leaves without printing.
							numCustomers = Integer.parseInt(editNumCustomers.getText().toString().trim());
						} catch (NumberFormatException e) {
							Popup.toast("Veuillez remplir les 3 premiers champs.");
							return;
						}
						double VAT = Double.parseDouble(editVAT.getText().toString().trim());
						String message = editMessage.getText().toString().trim();

						String strNumTickets = editNumTickets.getText().toString().trim();
						int numTickets;
						if (strNumTickets.isEmpty()) numTickets = 1;
						else   numTickets = Integer.parseInt(editNumTickets.getText().toString().trim());

						PrinterHelper.printExpenseAccount(amount, numCustomers, VAT, message, numTickets);
					}
				})
				.setNegativeButton("Annuler", null)
				.show();
	}


	@Click(R.id.btnPrint)
    protected void openPrintDialog() {
		Fragments.dialog(new DialogPrint_(), "print");
	}

	@Click(R.id.btnOpenCashDrawer)
    protected void openCashDrawer(View view) {
		view.setClickable(false); // prevent opening the drawer twice at the same time
		PrinterHelper.openCashDrawer();
		// The button is clickable again only when the 500 ms RubberBand animation on the drawer
		// icon ends, so taps during it are ignored.
		YoYo.with(Techniques.RubberBand).duration(500).withListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setClickable(true);
			}
		}).playOn(imgOpenDrawer);
	}

	@Click(R.id.btnSync)
	protected void sync(final View view) {
		if  ( !Network.isOnline(app) ) {
			Popup.dialog("Connexion", "Attention, aucune connexion de données à Internet n'a été détecté. La synchronisation n'est pas possible.");
		} else {
			Popup.dialog("Synchronisation",
					"Pour synchroniser la carte avec le serveur, il est nécessaire d'être connecté à Internet. Merci de vérifier en premier lieu que vous disposez bien d'une connexion à Internet active.",
					"Connexion active", "Je ne sais pas", () -> {
			// Runs only after the user confirms the connection is active.
			Fragments.dialog(new FragmentProgress_(), "progress");
			// Forces the progress dialog to be added right away, before local data is deleted and
			// the sync starts.
			getFragmentManager().executePendingTransactions();
			// Local application data is cleared first and then refilled by sync through
			// networkHelper.
			manifestManager.deleteApplicationData();
			manifestManager.sync(networkHelper);
			});
		}
	}

	@Click(R.id.btnTraining)
	protected void toggleTraining(final View view) {
		view.setClickable(false); // prevent double click-time
		// Flips the shared flag, then updates the icon and toast to match the new value.
		State.isInTrainingMode = !State.isInTrainingMode;
		imgTraining.setImageResource(State.isInTrainingMode ? R.drawable.training_selected : R.drawable.training);
		Popup.toast("Mode école " + (State.isInTrainingMode ? "activé." : "désactivé."));
		YoYo.with(Techniques.RubberBand).duration(500).withListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setClickable(true);
			}
		}).playOn(imgTraining);
	}


	/**
	 * After a sync, reloads the in-memory data, custom items, colours and printer setup from the
	 * newly stored data.
	 */
	public void onEvent(Events.SyncCompleted event) {
		Data.init(app);
		DialogCustomItem.injectCustomItems(app, app.prefs);
		Color.inject(app);
		PrinterHelper.init(app, app.prefs);

	}

	/**
	 * Sorts each order into one counter. Orders from web, iOS or Android clients count as online,
	 * delivery orders as delivery, and the rest as current.
	 */
	public void onEvent(Events.DataRefreshed event) {
		JSONObject orders = event.orders;
		int numOnline = 0, numDelivery = 0, numCurrent = 0;
		for (Iterator<String> i = orders.keys(); i.hasNext();) {
			String orderId = i.next();
			// The timestamp key sits beside the orders but is not an order, so it is skipped.
			if (orderId.equals("timestamp")) continue;
			try {
				JSONObject order = orders.getJSONObject(orderId);
				OrderStatus status = OrderStatus.get(order);
				String deviceType = order.optString("device_type");
				String guid = order.optString("guid");
				// With the local webservice on, a web device_type alone is not enough. The guid
				// prefix must mark the order as coming from a client.
				if ( (!app.prefs.useLocalWebservice().get() && deviceType.equals("web")) ||
						guid.startsWith("web_") || guid.startsWith("ios_") || guid.startsWith("android_")) {

					if (status == OrderStatus.COMMANDE_RECUE)      numOnline ++;
					else if (status == OrderStatus.COMMANDE_EN_COURS) {
						// Orders in progress count only while their ready time is still ahead
						long order_ready = order.optInt("order_ready")*1000L;
						// optInt returns 0 when order_ready is missing, so such an order is never
						// counted here. Multiplying by 1000L turns seconds into milliseconds in
						// long arithmetic, so large values cannot overflow an int.
						if (order_ready > System.currentTimeMillis())
						numOnline ++;
					}
				} else {
					// Delivery orders count while received or out for delivery. Other orders count
					// while received or waiting to be paid.
					if (OrderType.get(order) == OrderType.COMMANDE_A_LIVRER) {
						if (status == OrderStatus.COMMANDE_RECUE ||
								status == OrderStatus.COMMANDE_EN_LIVRAISON) numDelivery ++; }
					else {
						if (status == OrderStatus.COMMANDE_RECUE ||
								status == OrderStatus.COMMANDE_A_ENCAISSER)   numCurrent ++;
					}
				}
			} catch (JSONException e) {
				// A malformed order is logged and skipped, and counting goes on with the next key.
				Crashlytics.logException(e);
				Crittercism.logHandledException(e);
				e.printStackTrace();
			}
		}
		// In local mode the online counter is left unchanged, because a null value skips its
		// TextView.
		if (app.prefs.useLocalWebservice().get()) {
			updateCounters(null, String.valueOf(numDelivery), String.valueOf(numCurrent));
		} else {
			updateCounters(String.valueOf(numOnline), String.valueOf(numDelivery), String.valueOf(numCurrent));
		}
	}

	/**
	 * Counts only online orders from the online feed and updates just that counter, leaving the
	 * delivery and current counts as they were.
	 */
	public void onEvent(Events.OnlineDataRefreshed event) {
		JSONObject orders = event.orders;
		int numOnline = 0;
		for (Iterator<String> i = orders.keys(); i.hasNext();) {
			String orderId = i.next();
			if (orderId.equals("timestamp")) continue;
			try {
				JSONObject order = orders.getJSONObject(orderId);
				OrderStatus status = OrderStatus.get(order);
				String deviceType = order.optString("device_type");
				String guid = order.optString("guid");
				// Unlike onEvent(DataRefreshed), a web device_type counts as online whatever the
				// local-webservice setting, and all other orders are ignored.
				if (deviceType.equals("web") ||
						guid.startsWith("web_") || guid.startsWith("ios_") || guid.startsWith("android_")) {

					if (status == OrderStatus.COMMANDE_RECUE)      numOnline ++;
					else if (status == OrderStatus.COMMANDE_EN_COURS) {
						// Orders in progress count only while their ready time is still ahead
						long order_ready = order.optInt("order_ready")*1000L;
						if (order_ready > System.currentTimeMillis())
							numOnline ++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		updateCounters(String.valueOf(numOnline), null, null);
	}

	@UiThread
	public void updateCounters(String numOnline, String numDelivery, String numCurrent) {
		if (numOnline   != null) txtNumOnline  .setText(numOnline);
		if (numDelivery != null) txtNumDelivery.setText(numDelivery);
		if (numCurrent  != null) txtNumCurrent .setText(numCurrent);
	}

	@Click(R.id.btnUnlock)
	protected void unlock() {
		// Only users with the unlock right reach DialogUnlock. The others get an explanatory
		// dialog.
		if (!State.currentUserCanUnlockAccess) {
			Popup.dialog("Ouverture de caisse", "Vous n'avez pas les droits nécessaire pour ouvrir la caisse.");
		} else {
			Fragments.dialog(new DialogUnlock_(), "Unlock");
		}
	}

	/**
	 * Undoes the showNext from init() once the petty cash amount is set, leaving the locked panel
	 * and making the lock button available again.
	 */
	public void onEvent(Events.PettyCashSet event) {
		viewAnimator.showPrevious();
		btnLock.setVisibility(View.VISIBLE);
	}


	@Click(R.id.btnOrderForm)
    protected void openOrderForm() {
		final View content = inflater.inflate(R.layout.dialog_order_form, null, false);
		final DatePicker date = (DatePicker) content.findViewById(R.id.date);
		// 24*3600_000 is 86,400,000 ms, one day, so the earliest selectable date is one day before
		// now.
		date.setMinDate(new Date().getTime() - 24*3600_000);
		final TimePicker time = (TimePicker) content.findViewById(R.id.time);
		time.setIs24HourView(DateFormat.is24HourFormat(app));
		new AlertDialog.Builder(app)
				.setTitle("Bon de commande")
				.setView(content)
				.setPositiveButton("Imprimer", (dialog, whichButton) -> {
					EditText editName = (EditText) content.findViewById(R.id.editName);
					EditText editPhone = (EditText) content.findViewById(R.id.editPhone);
					EditText editPrice = (EditText) content.findViewById(R.id.editPrice);
					EditText editDeposit = (EditText) content.findViewById(R.id.editDeposit);
					EditText editMessage = (EditText) content.findViewById(R.id.editMessage);

					if (editName.length() == 0 || editPhone.length() == 0) {
						Popup.toast("Veuillez remplir tous les champs.");
					} else {
						String name = editName.getText().toString().trim();
						String phone = editPhone.getText().toString().trim();
						// DatePicker months start at 0, so day 5 of month index 2 prints as 5/3/
						// followed by the year.
						String day = date.getDayOfMonth()+"/"+(date.getMonth()+1)+"/"+date.getYear();
						String hour = time.getCurrentHour()+":"+time.getCurrentMinute();
						// Price and deposit go through Price.get and Price.format, so the form
						// prints them in the app's price format, not as typed.
						String price = Price.format(Price.get(editPrice.getText().toString().trim()));
						String deposit = Price.format(Price.get(editDeposit.getText().toString().trim()));
						String message = editMessage.getText().toString().trim();

						PrinterHelper.printOrderForm(name, phone, day, hour, price, deposit, message);
					}
				})
				.setNegativeButton("Annuler", null)
				.show();
	}

	/**
	 * A Refresh event triggers a new fetch of application data through app.fetch.
	 */
	public void onEvent(Events.Refresh event) {
		app.fetch();
	}

}
