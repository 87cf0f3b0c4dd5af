/*
 * Runs the order-taking screen. It builds a top-bar strip holding shortcuts and the current user,
 * hosts the item and basket child fragments, and keeps one tab per open order from OrdersManager,
 * with each tab's data holding its client number. Bus handlers react to tab, order-type, table and
 * client events. They update the shared order field, the highlighted type button in
 * currentOrderTypeView and the table label, and they rebroadcast the current order as a sticky
 * MrepEvents.SetOrder. newTab holds a tab under creation until a type or table choice fills it or
 * closes it. onCreate builds views and consumes pending client data, init runs after view
 * injection, onStart registers on the bus, and onStop unregisters and saves.
 */
package com.fenrelia.digicaisse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.ItemStock;
import com.fenrelia.digicaisse.delivery.FragmentDelivery_;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment de création/édition d'une commande.
 */
@EFragment(R.layout.fragment_order)
public class FragmentOrder extends HardwareAcceleratedFragment implements IBackCallback
{
	/**
	 * Weekday and month print as French words, with two spaces around the dash, in Paris time
	 * whatever the device zone; the clock label is refreshed with it every second.
	 */
	public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEEE dd MMMM yyyy  -  HH:mm").withLocale(Locale.FRANCE).withZone(DateTimeZone.forID("Europe/Paris"));

	/**
	 * Bound to the thread that creates the fragment; it repeats updateTime and posts counter label
	 * updates.
	 */
	private final Handler						handler					= new Handler();
    private SharedPreferences					prefs;

	/**
	 * Current order for the basket; replaced on tab selection or last-order loading, and set to
	 * null when a tab closes.
	 */
	@FragmentArg
	public Order								order;

	/**
	 * True when editing an existing order: tabs are hidden, orders are not saved on stop, and the
	 * flag is passed to the basket, the table list and the table chooser.
	 */
	@FragmentArg
	protected boolean                 isUpdate = false;

    @ViewById
	protected View								btnOnTheSpot;

	@ViewById
	protected View								btnTakeaway;

	@ViewById
	protected View								btnDelivery;

	@ViewById
	protected View								btnLockUnlock;

	@ViewById
	protected View								btnOpenCashDrawer;

	@ViewById
	protected TabBar								tabBar;

	/**
	 * Key of the current order in OrdersManager.orders and the source of its tab letter; -1 means
	 * none selected yet.
	 */
	public int								numClient				= -1;

	/**
	 * Tab created by the tab bar but not yet bound to an order; set in the TabCreated handler and
	 * cleared once a type or table choice fills or closes it.
	 */
	private TabBar.Tab						newTab;

	@ViewById
	protected View								fragmentItems;

	@ViewById
	protected View								fragmentBasket;

	@ViewById
	protected View								flMiddle;

	@ViewById
	protected ImageView							imgLockUnlock;

	@ViewById
	protected TextView							txtLockUnlock;

	@ViewById
	protected TextView							txtClientName2;

	@ViewById
	protected TextView							txtNumCurrent;

	@ViewById
	protected TextView							txtNumDelivery;

	@ViewById
    protected View								btnDeliveryOrders;

	@ViewById
	protected ViewAnimator						vaClientData;

    @ViewById
	protected View								flTable;

    @ViewById
	protected View								btnLoadLastOrder;

	@ViewById
	protected TextView							txtTable;

	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Client, Integer>				clientsDAO;

	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<DBEntryOrder, Integer>		ordersDAO;

	/**
	 * Hosting activity, cast in onCreate; its prefs, vfd, fetch and btnGoHome are used throughout.
	 */
	private Application								app;

	private View								currentOrderTypeView;
	private View								orderTypeSelector;
	private TextView							txtTime;

	/**
	 * Set only while an on-the-spot tab waits for a table; the TableSelected handler consumes it
	 * and resets it to null.
	 */
	private OrderType							orderType;						// sert
																				// à
																				// déterminer
																				// le
																				// type
																				// d'un
																				// tab
																				// choisi
																				// si
																				// OrderType
																				// pas
																				// préciser
																				// automatiquement.
	private static OrderType					PREVIOUS_ORDER_TYPE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assumes the host is the app's Application activity; any other host throws
		// ClassCastException here.
		app = (Application) getActivity();

		txtTime = new TextView(app);
		txtTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		txtTime.setGravity(Gravity.CENTER);
		txtTime.setTextColor(Color.WHITE);
		txtTime.setAllCaps(true);

		// Forgets a type remembered by selectOrderType so it is not applied to the orders rebuilt
		// in init.
		PREVIOUS_ORDER_TYPE = null;

		Bus.removeSticky(Events.NoClientDataSelected.class);

		prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// Sticky so subscribers that register later, including this fragment in onStart, still
		// receive the initial order.
		Bus.postSticky(new MrepEvents.SetOrder(order));

		// Bandeau en haut de l'écran (raccourcis et utilisateur courant).
		LinearLayout ll = new LinearLayout(app);
		int dp10 = Utils.dpToPx(app, 10);
		final int dp64 = Utils.dpToPx(app, 64);
		final int dp20 = Utils.dpToPx(app, 20);
		// dp60 holds a 40 dp size, used as the divider height.
		final int dp60 = Utils.dpToPx(app, 40);

		// Green square that opens the screen registered as "OnlineOrders_".
		if (app.prefs.displayOnlineOrders().get())
		{
			View enLigne = new View(app);

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp64, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.rightMargin = dp20;

			layoutParams.bottomMargin = layoutParams.topMargin = Utils.dpToPx(app, 10);
			enLigne.setLayoutParams(layoutParams);

			enLigne.setBackgroundColor(0xff6DBC8E);
			enLigne.setOnClickListener(v -> Fragments.replace("OnlineOrders_"));
            ll.addView(enLigne);
		}

		if (app.prefs.displayAlloResto().get())
		{
			final ImageView alloResto = new ImageView(app);

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp64, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.rightMargin = Utils.dpToPx(app, 8);

			alloResto.setLayoutParams(layoutParams);
			alloResto.setPadding(0, dp10, 0, dp10);
			alloResto.setImageResource(R.drawable.allo_resto);
			alloResto.setOnClickListener(v -> Fragments.replace("AlloResto_"));

            ll.addView(alloResto);
		}

		if (app.prefs.displayBonDeCommande().get())
		{
			final ImageView bonCommande = new ImageView(app);

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp64, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.rightMargin = Utils.dpToPx(app, 8);

			bonCommande.setLayoutParams(layoutParams);
			bonCommande.setPadding(0, dp10, 0, dp10);
			bonCommande.setImageResource(R.drawable.ticket2);

			bonCommande.setOnClickListener(v ->
			{
				final View content = LayoutInflater.from(app).inflate(R.layout.dialog_order_form, null, false);

				final DatePicker date = content.findViewById(R.id.date);
				// 86400000 ms is 24 hours, so the earliest pickable date is one day before now.
				date.setMinDate(new Date().getTime() - 86400000);

				final TimePicker time = content.findViewById(R.id.time);
				time.setIs24HourView(DateFormat.is24HourFormat(app));

				// Positive button hands the same content and pickers to
				// FragmentOrderPrintClickListener, which calls printOrderForm.
				new AlertDialog.Builder(app).setTitle("Bon de commande").setView(content).setPositiveButton("Imprimer", FragmentOrderPrintClickListener.create(content, date, time)).setNegativeButton("Annuler", null).show();
			});
			ll.addView(bonCommande);
		}

		// A 1-pixel white divider between the shortcuts and the user block, added only when at
		// least one shortcut was added.
		if (app.prefs.displayOnlineOrders().get() || app.prefs.displayAlloResto().get() || app.prefs.displayBonDeCommande().get())
		{
			final View ZZZ = new View(app);
			final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(1, dp60);
			layoutParams3.rightMargin = Utils.dpToPx(app, 10);
			layoutParams3.bottomMargin = layoutParams3.topMargin = Utils.dpToPx(app, 10);
			ZZZ.setLayoutParams(layoutParams3);
			ZZZ.setBackgroundColor(0xffFFFFFF);

            ll.addView(ZZZ);
		}

		// Affiche le login courant.
		final View C = View.inflate(app, R.layout.actionbar_user, null);
		((TextView)C.findViewById(R.id.txtUserName)).setText(State.currentUserName);
		// Logout asks for confirmation; confirming runs FragmentOrderPopBackTask, which pops this
		// fragment.
		C.findViewById(R.id.btnSwitch).setOnClickListener(v -> Popup.dialog("Déconnexion", "Êtes-vous sûr de vouloir vous déconnecter?", "Valider", "Annuler", FragmentOrderPopBackTask.create(FragmentOrder.this)));
        ll.addView(C);

        ll.setGravity(Gravity.CENTER);

		// Handed to the action bar in onActivityCreated and re-shown by the type handlers if
		// hidden.
		orderTypeSelector = ll;

		// removeSticky both returns and clears client data chosen on another screen; the order
		// must already exist, because the client's phone, name, address and id are copied into it.
		final Events.ClientDataSelected client = Bus.removeSticky(Events.ClientDataSelected.class);
		if (client != null)
		{
			order.customerPhone = client.phone.number;
			order.customerName = client.phone.client.getFullName();
			order.customerAddress = client.address;

			order.idClient = client.phone.client.id;

			// Skipped while views are not injected; the SetOrder handler shows the client later,
			// because the sticky order posted above is the same object now carrying idClient.
			if (order.idClient != -1 && vaClientData != null)
			{
				try
				{
					final Client client2 = clientsDAO.queryForId(order.idClient);
					if (client2 != null)
					{
						displayClient(client2);
					}
					else
					{
						vaClientData.setDisplayedChild(0);
					}
				}
				catch (SQLException e)
				{
					// SQL errors are only logged and the client panel stays as it was.
					e.printStackTrace();
				}
			}

		}
	}

	// Imprime le bon de commande saisi dans le dialogue.
	static void printOrderForm(@SuppressLint("InflateParams") final View content, final DatePicker date, final TimePicker time, final DialogInterface dialog, final int whichButton)
	{
		final EditText editName = (EditText) content.findViewById(R.id.editName);
		final EditText editPhone = (EditText) content.findViewById(R.id.editPhone);
		final EditText editPrice = (EditText) content.findViewById(R.id.editPrice);
		final EditText editDeposit = (EditText) content.findViewById(R.id.editDeposit);
		final EditText editMessage = (EditText) content.findViewById(R.id.editMessage);

		// Only name and phone are required; price, deposit and message may be blank. Otherwise a
		// toast is shown and nothing prints.
		if (editName.length() != 0 && editPhone.length() != 0)
		{
			final String name = editName.getText().toString().trim();
			final String phone = editPhone.getText().toString().trim();
			// DatePicker renvoie un mois de 0 à 11.
			final String day = date.getDayOfMonth() + "/" + (date.getMonth() + 1) + "/" + date.getYear();
			// Minutes are padded but the hour is not: 9 h 5 min prints as "9:05".
			final String hour = String.format(Locale.FRANCE, "%d:%02d", time.getCurrentHour(), time.getCurrentMinute());
			final String price = Price.format(Price.get(editPrice.getText().toString().trim()));
			final String deposit = Price.format(Price.get(editDeposit.getText().toString().trim()));
			final String message = editMessage.getText().toString().trim();

			PrinterHelper.printOrderForm(name, phone, day, hour, price, deposit, message);
		}
		else
		{
			Popup.toast("Veuillez remplir tous les champs.");
		}
	}

	/**
	 * Runs after logout confirmation; the immediate pop leaves this screen at once.
	 */
	final void popBackStack()
	{
		getFragmentManager().popBackStackImmediate();
	}

	@Click(R.id.btnLockUnlock)
	protected void lockUnlock()
	{
		// The tag holds the button's current action. It is set by init and by the PettyCashSet
		// handler: "unlock" means the register is locked and pressing tries to open it, while any
		// other value opens the summary screen.
		if (btnLockUnlock.getTag().equals("unlock"))
		{
			// Vérifie que l'oserateur courant a les droits necessaires pour
			// ouvrir la caisse.
			if (!State.currentUserCanUnlockAccess)
			{
				Popup.dialog("Ouverture de caisse", "Vous n'avez pas les droits nécessaire pour ouvrir la caisse.");
			}
			else
			{
				Fragments.dialog(new DialogUnlock_(), "Unlock");
			}
		}
		else
		{
			Fragments.replace(new FragmentSummary_());
		}
	}

	/**
	 * Switches to the unlocked look and values that init uses when isLocked is false, and reveals
	 * the tab bar and child fragments.
	 */
	public void onEvent(final Events.PettyCashSet e)
	{
		// Déverouille la caisse:
		imgLockUnlock.setImageResource(R.drawable.lock);
		txtLockUnlock.setText("Fermer la caisse");
		btnLockUnlock.setTag("lock");
		btnLockUnlock.setBackgroundColor(0xffAD3C1F);

		fragmentItems.setVisibility(View.VISIBLE);
		fragmentBasket.setVisibility(View.VISIBLE);
		tabBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Adds the child fragments only once; after re-creation the child manager already holds
		// them, and adding again would duplicate them.
		if (getChildFragmentManager().findFragmentById(R.id.fragmentItems) == null)
		{
			getChildFragmentManager().beginTransaction().add(R.id.fragmentItems, new FragmentItems_()).add(R.id.fragmentBasket, FragmentBasket_.builder().isUpdate(isUpdate).build()).commit();
		}

		// The reprint button is shown only to users with the reprint right.
		view.findViewById(R.id.btnPrint).setVisibility(State.currentUserCanPrintAgain ? View.VISIBLE : View.GONE);
	}

	@Click(R.id.btnOpenExpenseAccount)
	protected void openExpenseAccount()
	{
		@SuppressLint("InflateParams")
		final View content = app.getLayoutInflater().inflate(R.layout.dialog_expense_account, null, false);

		((TextView) content.findViewById(R.id.txtCurrency)).setText(app.prefs.currency().get());

		new AlertDialog.Builder(app).setTitle("Note de frais").setView(content).setPositiveButton("Imprimer", (dialog, whichButton) ->
		{
			final EditText editAmount = (EditText) content.findViewById(R.id.editAmount);
				final EditText editNumCustomers = (EditText) content.findViewById(R.id.editNumCustomers);
				final EditText editVAT = (EditText) content.findViewById(R.id.editVAT);
				final EditText editMessage = (EditText) content.findViewById(R.id.editMessage);
				final EditText editNumTickets = (EditText) content.findViewById(R.id.editNumTickets);

				// Amount, customer count and VAT are required; a blank ticket count defaults to
				// one copy.
				if (editAmount.length() == 0 || editNumCustomers.length() == 0 || editVAT.length() == 0)
				{
					Popup.toast("Veuillez remplir les 3 premiers champs.");
				}
				else
				{
					final long amount = Price.get(editAmount.getText().toString().trim());
					final int numCustomers;
					try
					{
						// A customer count that is not an integer shows the same toast and prints
						// nothing.
						numCustomers = Integer.parseInt(editNumCustomers.getText().toString().trim());
					}
					catch (NumberFormatException e)
					{
						Popup.toast("Veuillez remplir les 3 premiers champs.");
						return;
					}
					final double VAT = Double.parseDouble(editVAT.getText().toString().trim());
					final String message = editMessage.getText().toString().trim();
					int numTickets;

					final String strNumTickets = editNumTickets.getText().toString().trim();
					if (strNumTickets.isEmpty())
					{
						numTickets = 1;
					}
					else
					{
						numTickets = Integer.parseInt(editNumTickets.getText().toString().trim());
					}

					PrinterHelper.printExpenseAccount(amount, numCustomers, VAT, message, numTickets);
				}
		}).setNegativeButton("Annuler", null).show();
	}



	@Click(R.id.btnPrint)
	protected void openPrint()
	{
		Fragments.dialog(new DialogPrint_(), "print");
	}

	@Click(R.id.btnOpenCashDrawer)
	protected void openCashDrawer()
	{
		PrinterHelper.openCashDrawer();
	}

	@Click(R.id.txtTicket)
	protected void showTicket()
	{
		// Does nothing until an order is current.
		if (order != null)
		{
			Fragments.dialog(FragmentTicket_.builder().order(order).build(), "Ticket");
		}
	}
	
	@AfterViews
	protected void init()
	{
        if (app.prefs.tablesManager().get())
		{
			flTable.setVisibility(View.VISIBLE);
		}


		// Each enabled type button carries its OrderType as tag, which selectOrderType reads back.
		// In single-type mode the takeaway button stays visible but gets no tag or listener.
		if (!app.prefs.singleOrderType().get())
		{
			if (Data.isOnTheSpotActive && !app.prefs.noOnTheSpot().get())
			{
				btnOnTheSpot.setTag(OrderType.COMMANDE_SUR_PLACE);
				btnOnTheSpot.setOnClickListener(selectOrderType);
			}
			else
			{
				btnOnTheSpot.setVisibility(View.GONE);
			}

			if (Data.isTakeawayActive)
			{
				btnTakeaway.setTag(OrderType.COMMANDE_A_EMPORTER);
				btnTakeaway.setOnClickListener(selectOrderType);
			}
			else
			{
				btnTakeaway.setVisibility(View.GONE);
			}

			if (Data.isDeliveryActive && (app.prefs.displayDeliveryOrders().get() || app.prefs.displayDeliveryOrdersServices().get()))
			{
				btnDelivery.setTag(OrderType.COMMANDE_A_LIVRER);
				btnDelivery.setOnClickListener(selectOrderType);
			}
			else
			{
				btnDelivery.setVisibility(View.GONE);
			}
		}
		else
		{
			btnOnTheSpot.setVisibility(View.GONE);
			btnDelivery.setVisibility(View.GONE);
		}

		if (order != null)
		{
			if (!app.prefs.singleOrderType().get())
			{
				// The matching button is shown selected and made unclickable, so the current type
				// cannot be picked again.
				switch (order.type)
				{
					case COMMANDE_SUR_PLACE:
						currentOrderTypeView = btnOnTheSpot;
						break;
					case COMMANDE_A_EMPORTER:
						currentOrderTypeView = btnTakeaway;
						break;
					case COMMANDE_A_LIVRER:
						currentOrderTypeView = btnDelivery;
						break;
				}
				currentOrderTypeView.setSelected(true);
				currentOrderTypeView.setClickable(false);
			}

			// Table -1 stands for the bar; any other number shows as "Table n".
			if (order.table == -1)
				txtTable.setText("Bar");
			else
				txtTable.setText("Table " + order.table);
		}

		final Events.NoClientDataSelected e = Bus.removeSticky(Events.NoClientDataSelected.class);
		// When a pending NoClientDataSelected meets an empty order list, the panels are hidden
		// until a tab exists.
		if (e != null && OrdersManager.orders.isEmpty())
		{
			fragmentItems.setVisibility(View.INVISIBLE);
			fragmentBasket.setVisibility(View.INVISIBLE);
			flMiddle.setVisibility(View.INVISIBLE);
		}
		
		
		

		// i counts entries and C is the index of the last one. With three orders C is 2, so the
		// third entry visited becomes current when NoClientDataSelected is pending.
		int i = 0, C = OrdersManager.orders.size() - 1;
		
		if (!isUpdate) {// Pas besoin de tous ce tralala si on est sur l'ecran d'update de commande.

            for (Map.Entry<Integer, Order> o : OrdersManager.orders.entrySet()) {
                // Key 0 labels as "Client A" and key 2 as "Client C".
                tabBar.addTab("Client " + (char) ('A' + o.getKey()), -1, o.getKey());

            if (e != null)
            {
                if (i == C)
                {
                    numClient = o.getKey();
                    order = o.getValue();

                    // Applies and clears the type remembered by selectOrderType.
                    if (PREVIOUS_ORDER_TYPE != null)
                    {
                        order.type = PREVIOUS_ORDER_TYPE;
                        PREVIOUS_ORDER_TYPE = null;
                    }
                }
            } else if (numClient == -1) {
                numClient = o.getKey();
            }
            i++;
        }

		if (numClient != -1){
			// Selects silently, then calls the handler directly so the order and buttons update
			// now rather than through the bus.
			tabBar.selectTabNoEvent(numClient);
			onEvent(new TabBar.Events.TabSelected(numClient));
		}

		if (!tabBar.hasTabs()){
			// Fast-order mode registers before onStart so that this fragment receives the
			// TabCreated event from addTab; otherwise the panels stay hidden.
			if (app.prefs.fastOrder().get()){
				Bus.registerSticky(this, -1);
		        tabBar.addTab();
			}
			else{
				fragmentItems.setVisibility(View.INVISIBLE);
				fragmentBasket.setVisibility(View.INVISIBLE);
				flMiddle.setVisibility(View.INVISIBLE);
			}
		}
		}//Fin du is update ...

		// Highlights again because the loop may have replaced the order.
		if (order != null && !app.prefs.singleOrderType().get())
		{
			switch (order.type)
			{
				case COMMANDE_SUR_PLACE:
					currentOrderTypeView = btnOnTheSpot;
					break;
				case COMMANDE_A_EMPORTER:
					currentOrderTypeView = btnTakeaway;
					break;
				case COMMANDE_A_LIVRER:
					currentOrderTypeView = btnDelivery;
					break;
			}
			currentOrderTypeView.setSelected(true);
			currentOrderTypeView.setClickable(false);
		}

		// Edit mode forces the panels visible; the lock check below still governs items and
		// basket.
		if (isUpdate){
			fragmentBasket.setVisibility(View.VISIBLE);
			fragmentItems.setVisibility(View.VISIBLE);
			flMiddle.setVisibility(View.VISIBLE);
		}
		
		if (!State.currentUserCanOpenCashDrawer){
			btnOpenCashDrawer.setVisibility(View.GONE);
		}

		if (!Data.isDeliveryActive)
		{
			btnDeliveryOrders.setVisibility(View.GONE);
		}

		if (app.prefs.isLocked().get())
		{
			fragmentItems.setVisibility(View.INVISIBLE);
			fragmentBasket.setVisibility(View.INVISIBLE);
			tabBar.setVisibility(View.INVISIBLE);

			imgLockUnlock.setImageResource(R.drawable.unlock);
			txtLockUnlock.setText("Ouvrir la caisse");
			btnLockUnlock.setTag("unlock");
			btnLockUnlock.setBackgroundColor(0xff509415);
		}
		else
		{
			fragmentItems.setVisibility(View.VISIBLE);
			fragmentBasket.setVisibility(View.VISIBLE);
			tabBar.setVisibility(View.VISIBLE);

			imgLockUnlock.setImageResource(R.drawable.lock);
			txtLockUnlock.setText("Fermer la caisse");
			btnLockUnlock.setTag("lock");
			btnLockUnlock.setBackgroundColor(0xffAD3C1F);
		}

        // Comes after the lock block because that block makes the tab bar visible.
        if(isUpdate){
            tabBar.setVisibility(View.GONE);
        }

	}


	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Only admins get the home button; others pass null.
		final View home = State.currentUserIsAdmin ? app.btnGoHome : null;
        Bus.post(new Actionbar.Events.SetAll(home, txtTime, orderTypeSelector));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Resets the vfd to the configured message each time the screen starts.
		app.vfd.clearAndDisplay(app.prefs.vfdMessage().get());

		// Sticky registration immediately delivers pending sticky events such as the SetOrder
		// posted in onCreate.
		Bus.registerSticky(this, -1);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		txtTime.setText(dateFormatter.print(new Instant()));
		// First tick one second after resuming; updateTime reposts itself each second.
		handler.postDelayed(updateTime, 1000);

		if (order != null)
			Bus.post(new Events.OrderTypeChanged(order.type, order.table));
	}

	@Override
	public void onPause()
	{
		// Removes the pending tick, which ends the self-rescheduling loop while paused.
		handler.removeCallbacks(updateTime);

		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Unregisters first, so no handler runs during the saves below.
		Bus.unregister(this);

		if (!isUpdate)
		{
			// Edit mode leaves the open orders unsaved.
			OrdersManager.saveOrders(app);
		}

		if (app.prefs.moduleStocks().get())
		{
			ItemStock.SAVE();
		}

		super.onStop();
	}

	/**
	 * Prints the current time and schedules itself again one second later.
	 */
	private final Runnable	updateTime		= new Runnable()
											{
												@Override
												public void run()
												{
													txtTime.setText(dateFormatter.print(new Instant()));
													handler.postDelayed(updateTime, 1000);
												}
											};

	/**
	 * Clicks are ignored until an order exists; the tag holds the target OrderType.
	 */
	private final View.OnClickListener	selectOrderType	= v ->
													{
														if (order != null)
														{
															final OrderType newOrderType = (OrderType) v.getTag();
															checkOrderContent(newOrderType);
														}
													};

	/**
	 * Lists each item not available in the new type. If any are listed, the change waits for
	 * confirmation, and cancelling keeps the old type.
	 */
	private void checkOrderContent(final OrderType newOrderType)
	{
		final StringBuilder description = new StringBuilder();
		for (final BaseItem item : order.items)
		{
			if (!item.isAvailableInThisMode(newOrderType))
			{
				description.append("- ").append(item.name).append("\n");
			}
		}

		if (description.length() > 0)
		{
			description.insert(0, "Les éléments suivant ne sont pas disponible dans le type de commande choisi et seront retirés du panier:\n");
			Popup.dialog("Type de commande", description.toString(), "Confirmer", "Annuler", () -> selectOrderType(newOrderType));
		}
		else
		{
			selectOrderType(newOrderType);
		}
	}

	private void selectOrderType(final OrderType orderType)
	{
		currentOrderTypeView.setSelected(false);
		currentOrderTypeView.setClickable(true);

		switch (orderType)
		{
			case COMMANDE_SUR_PLACE:
				currentOrderTypeView = btnOnTheSpot;
				break;
			case COMMANDE_A_EMPORTER:
				currentOrderTypeView = btnTakeaway;
				break;
			case COMMANDE_A_LIVRER:
				currentOrderTypeView = btnDelivery;
				break;
			default:
				break;
		}
		currentOrderTypeView.setSelected(true);
		currentOrderTypeView.setClickable(false);

		// order.type still holds the old type here, so delivery data is cleared when leaving
		// delivery.
		if (order.type == OrderType.COMMANDE_A_LIVRER)
		{
			order.clearDeliveryData();
		}

		// Remembers the old type; init applies it once.
		PREVIOUS_ORDER_TYPE = order.type;

		Bus.post(new Events.OrderTypeChanged(orderType, order.table));

		if (orderType == OrderType.COMMANDE_A_LIVRER)
		{
			if (!app.prefs.displayDeliveryOrdersServices().get())
			{
				// -1 opens the delivery screen without binding a client number.
				Fragments.replace(FragmentDelivery_.builder().numClient(-1).build(), "Delivery");
			}
			else
			{
				final CharSequence[] items = getResources().getStringArray(R.array.delivery_services);

				new AlertDialog.Builder(app).setTitle("Service de livraison").setItems(items, (dialog, which) ->
                {
                    // The picked service name is shown as client name and stored as deliveryGuy.
                    final CharSequence deliveryService = items[which];
                    ((TextView) app
                            .findViewById(R.id.txtClientName)).setText(deliveryService);
                    order.deliveryGuy = deliveryService.toString();
                    dialog.dismiss();
                }).show();
			}
		}
		else if (orderType == OrderType.COMMANDE_SUR_PLACE && app.prefs.tablesManager().get())
        {
            if(!app.prefs.fastOrder().get())
                Fragments.dialog(new DialogChooseTable_(), "ChooseTable");
       }

		if (order.table == -1)
			txtTable.setText("Bar");
		else
			txtTable.setText("Table " + order.table);

	}

	/**
	 * Three paths. In multi-type mode without fast order, it hides the panels and asks for a type,
	 * and newTab waits for OrderTypePicked. With the tables manager, it asks for a table, or in
	 * fast mode creates the order at once. Otherwise it creates an order of the default type at
	 * once.
	 */
	public void onEvent(final TabBar.Events.TabCreated e){
        app.vfd.clearAndDisplay(app.prefs.vfdMessage().get());

		// On affiche la popup des choix d'ordre de commande
		if (!app.prefs.singleOrderType().get() && !app.prefs.fastOrder().get())
		{
			newTab = e.tab;
			fragmentItems.setVisibility(View.INVISIBLE);
			fragmentBasket.setVisibility(View.INVISIBLE);
			flMiddle.setVisibility(View.INVISIBLE);

			Fragments.dialog(new DialogOrderType_(), "OrderType");
		}
		else if (app.prefs.tablesManager().get())
		{
			if(!app.prefs.fastOrder().get()){
				newTab = e.tab;
				Fragments.dialog(new DialogChooseTable_(), "ChooseTable");
			}else{
                final int newClientNumber = OrdersManager.getFreeClientNumber();

                OrdersManager.newOrder(newClientNumber, OrderType.get(app.prefs.defaultOrderType().get()));

                // A free number of 1 gives the label "Client B".
                e.tab.set("Client " + (char) ('A' + newClientNumber), -1, newClientNumber);
            }
		}
		else
		{
			final int newClientNumber = OrdersManager.getFreeClientNumber();

			OrdersManager.newOrder(newClientNumber, OrderType.get(app.prefs.defaultOrderType().get()));

			e.tab.set("Client " + (char) ('A' + newClientNumber), -1, newClientNumber);
		}
	}

	public void onEvent(final TabBar.Events.TabSelected e)
	{
		// Tabs holding a String are not bound to an order. In multi-type mode such a tab hides the
		// panels, while single-type mode always treats the data as a client number.
		if (app.prefs.singleOrderType().get() || !(e.data instanceof String))
		{
			numClient = (int) e.data;
			order = OrdersManager.getOrder(numClient);

			Bus.postSticky(new MrepEvents.SetOrder(order));

			if (!app.prefs.singleOrderType().get())
			{
				// Null before the first highlight, so the old button is only reset when one
				// exists.
				if (currentOrderTypeView != null)
				{
					currentOrderTypeView.setSelected(false);
					currentOrderTypeView.setClickable(true);
				}

				switch (order.type)
				{
					case COMMANDE_SUR_PLACE:
						currentOrderTypeView = btnOnTheSpot;
						break;
					case COMMANDE_A_EMPORTER:
						currentOrderTypeView = btnTakeaway;
						break;
					case COMMANDE_A_LIVRER:
						currentOrderTypeView = btnDelivery;
						break;
				}
				currentOrderTypeView.setSelected(true);
				currentOrderTypeView.setClickable(false);
			}

			fragmentItems.setVisibility(View.VISIBLE);
			fragmentBasket.setVisibility(View.VISIBLE);
			flMiddle.setVisibility(View.VISIBLE);
		}
		else
		{
			fragmentItems.setVisibility(View.INVISIBLE);
			fragmentBasket.setVisibility(View.INVISIBLE);
			flMiddle.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears the current order everywhere, deletes the stored order for numbered tabs, and keeps
	 * at least one tab by adding a new one.
	 */
	public void onEvent(final TabBar.Events.TabClosed e)
	{
		order = null;

		Bus.postSticky(new MrepEvents.SetOrder(null));

		if (!(e.data instanceof String))
		{
			final int numOrder = (int) e.data;
			OrdersManager.deleteOrder(numOrder);
		}

		if (!tabBar.hasTabs())
			tabBar.addTab();
	}

	/**
	 * A non-null type moves the highlight and fills the pending tab, unless a table must be chosen
	 * first. A null type closes the pending tab.
	 */
	public void onEvent(final Events.OrderTypePicked e)
	{
		final OrderType orderType = e.orderType;

		// un type de commande a été choisi, on ajoute et sélectionne un nouvel
		// onglet
		if (orderType != null)
		{
			if (currentOrderTypeView != null)
			{
				currentOrderTypeView.setSelected(false);
				currentOrderTypeView.setClickable(true);
			}

			switch (e.orderType)
			{
				case COMMANDE_SUR_PLACE:
					currentOrderTypeView = btnOnTheSpot;
					break;
				case COMMANDE_A_EMPORTER:
					currentOrderTypeView = btnTakeaway;
					break;
				case COMMANDE_A_LIVRER:
					currentOrderTypeView = btnDelivery;
					break;
			}

			if (newTab != null)
			{
				// On-the-spot with tables keeps the type in the field and defers order creation to
				// the TableSelected handler.
				if (app.prefs.tablesManager().get() && orderType == OrderType.COMMANDE_SUR_PLACE && !app.prefs.fastOrder().get())
                {
                    this.orderType = orderType;
                    Fragments.dialog(new DialogChooseTable_(), "ChooseTable");
				}
				else
				{
					final int newClientNumber = OrdersManager.getFreeClientNumber();

					OrdersManager.newOrder(newClientNumber, orderType);
					newTab.set("Client " + (char) ('A' + newClientNumber), -1, newClientNumber);
					newTab = null;

					if (orderTypeSelector.getVisibility() == View.GONE)
					{
						orderTypeSelector.setVisibility(View.VISIBLE);
					}

					if (orderType == OrderType.COMMANDE_A_LIVRER)
					{
						Fragments.replace(FragmentDelivery_.builder().numClient(newClientNumber).build(), "Delivery");
					}

				}
			}
		}
		else if (newTab != null)// sinon on ferme juste l'onglet
		{
			newTab.close();
			newTab = null;
		}

		// Reveals the panels hidden by TabCreated once a tab exists.
		if (tabBar.hasTabs() && fragmentItems.getVisibility() != View.VISIBLE)
		{
			fragmentItems.setVisibility(View.VISIBLE);
			fragmentBasket.setVisibility(View.VISIBLE);
			flMiddle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without a pending tab, a choice changes the current order's table and cutlery. With a
	 * pending tab, it creates the order. A null table or cutlery closes the pending tab and is
	 * otherwise ignored.
	 */
	public void onEvent(final DialogChooseTable.TableSelected e)
	{
		if (newTab == null)
		{
			if (e.table != null && e.cutlery != null)
			{
				order.table = e.table;
				order.cutlery = e.cutlery;
				if (e.table == -1)
					txtTable.setText("Bar");
				else
					txtTable.setText("Table " + e.table);
			}
		}
		else
		{
			if (e.table != null && e.cutlery != null)
			{
				if (app.prefs.singleOrderType().get())
				{
					final int newClientNumber = OrdersManager.getFreeClientNumber();

					OrdersManager.newOrder(newClientNumber, OrderType.get(app.prefs.defaultOrderType().get()));

					newTab.set("Client " + (char) ('A' + newClientNumber), -1, newClientNumber);
					newTab = null;
				}
				else{
					// No deferred type: the table goes to the current order and the pending tab
					// stays open.
					if (orderType == null)
					{
						order.table = e.table;
						order.cutlery = e.cutlery;
						return;
					}

					final int newClientNumber = OrdersManager.getFreeClientNumber();
					// This local order shadows the field; the current order changes only when a
					// tab is selected.
					final Order order = OrdersManager.newOrder(newClientNumber, orderType);
					order.table = e.table;
					order.cutlery = e.cutlery;

					newTab.set("Client " + (char) ('A' + newClientNumber), -1, newClientNumber);
					newTab = null;

					if (orderTypeSelector.getVisibility() == View.GONE)
					{
						orderTypeSelector.setVisibility(View.VISIBLE);
					}

					if (orderType == OrderType.COMMANDE_A_LIVRER)
					{
						Fragments.replace(FragmentDelivery_.builder().numClient(newClientNumber).build(), "Delivery");
					}
					// Consumed so a later table choice does not reuse it.
					orderType = null;
				}

				if (e.table == -1)
					txtTable.setText("Bar");
				else
					txtTable.setText("Table " + e.table);

			}
			else
			{
				newTab.close();
				newTab = null;
			}
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// The items fragment gets the press first. Otherwise non-admins get true, the value a
		// child returns when it takes the press.
		if (((IBackCallback) getChildFragmentManager().findFragmentById(R.id.fragmentItems)).onBackPressed())
			return true;
		return !State.currentUserIsAdmin;
	}

	@Click({ R.id.btnDeliveryClientView1, R.id.btnDeliveryClientView2 })
	protected void openClientSelection()
	{
		if (order != null)
		{
			// Takeaway allows a typed name or the client list; other types go straight to the
			// list.
			if (order.type == OrderType.COMMANDE_A_EMPORTER)
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setTitle("Client");

				final EditText input = new EditText(app);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setHint("Nom du client");
				builder.setView(input);

				builder.setPositiveButton("VALIDER", (dialog, which) ->
				{
					order.customerName = input.getText().toString().trim();

					vaClientData.setDisplayedChild(1);
					txtClientName2.setText(order.customerName);
					btnLoadLastOrder.setVisibility(View.INVISIBLE);
				});
				builder.setNegativeButton("LISTE DES CLIENTS", (dialog, which) -> Fragments.replace(FragmentDelivery_.builder().numClient(-1).build(), "Delivery"));
				builder.show();
			}
			else
			{
				Fragments.replace(FragmentDelivery_.builder().numClient(-1).build(), "Delivery");
			}
		}
	}

	/**
	 * Delivered on the main thread, so the views can be touched.
	 */
	public void onEventMainThread(final Events.ClientDataSelected e)
	{
		displayClient(e.phone.client);
	}

	public void displayClient(final Client client)
	{
		vaClientData.setDisplayedChild(1);
		// Hidden first, then shown only when the client has a last order, whose id is kept in the
		// tag for loadLastOrder.
		btnLoadLastOrder.setVisibility(View.INVISIBLE);
		txtClientName2.setText(client.getFullName());

		if (client.lastOrderId == -1)
		{
			btnLoadLastOrder.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnLoadLastOrder.setVisibility(View.VISIBLE);
			btnLoadLastOrder.setTag(client.lastOrderId);
		}
	}

	/**
	 * The field, the sticky SetOrder and the order stored under numClient are replaced by the
	 * stored JSON order.
	 */
	@Click(R.id.btnLoadLastOrder)
	protected void loadLastOrder(final View v)
	{
		// The tag is the last-order id set by displayClient; the cast assumes an Integer.
		final Object tag = v.getTag();
		if (tag != null)
		{
			try
			{
				final DBEntryOrder dbEntryOrder = ordersDAO.queryForId((int) tag);
				if (dbEntryOrder != null)
				{
					try
					{
						final JSONObject jsonOrder = new JSONObject(dbEntryOrder.order);
						order = Order.fromJSON(jsonOrder);
						// With no tab selected, only the field and the sticky event change.
						if (numClient != -1)
							OrdersManager.orders.put(numClient, order);

						Bus.postSticky(new MrepEvents.SetOrder(order));
					}
					catch (final JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					Popup.toast("La dernière commande connue n'existe plus.");
				}
			}
			catch (final SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void onEvent(final MrepEvents.SetOrder e)
	{
		// Child 1 shows a known client. Child 0 is shown when there is no order, no client id, or
		// the client is no longer found.
		final Order o = e.order;
		if (o != null && o.idClient != -1)
		{
			try
			{
				final Client client = clientsDAO.queryForId(o.idClient);
				if (client != null)
				{
					displayClient(client);
				}
				else
				{
					vaClientData.setDisplayedChild(0);
				}
			}
			catch (final SQLException e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			vaClientData.setDisplayedChild(0);
		}

		if (o != null)
		{
			if (o.table != -1)
				txtTable.setText("Table " + o.table);
			else
				txtTable.setText("Bar");
		}
	}

	@Click(R.id.txtTable)
	protected void openTablesList()
	{
		Fragments.dialog(FragmentTables_.builder().isUpdate(isUpdate).build(), "TablesList");
	}

	@Click(R.id.btnChangeTable)
	protected void changeTable()
	{
		Fragments.dialog(DialogChooseTable_.builder().isUpdate(isUpdate).build(), "ChooseTable");
	}

	@Click({ R.id.btnDelivery, R.id.btnDeliveryOrders, R.id.btnCurrentOrders })
	protected void loadFragment(final View v)
	{
		// Each of these buttons carries the target fragment name in its tag and is disabled to
		// ignore repeated taps.
		final String fragmentName = (String) v.getTag();

		v.setClickable(false);

		if (app.prefs.useLocalWebservice().get())
		{
			app.fetch();
		}

		Fragments.replace(fragmentName);
	}

	public void onEvent(final Events.DataRefreshed e)
	{
		int numDelivery = 0, numCurrent = 0;

		final JSONObject orders = e.orders;
		final Iterator<String> i = orders.keys();
		while (i.hasNext())
		{
			final String ref = i.next();
			
			if (!ref.equals("timestamp"))
			{
				try
				{
					final JSONObject order = orders.getJSONObject(ref);

					// order status code.
					final OrderStatus orderStatus = OrderStatus.get(order);
					// device that creates the order.
					final String deviceType = order.optString("device_type");
					// order guid.
					final String guid = order.optString("guid");

					// compte que les commandes créées par le terminal.
					if (app.prefs.useLocalWebservice().get() || !deviceType.equals("web"))// si
																													// on
																													// est
																													// en
																													// local
																													// on
																													// prend
																													// les
																													// commandes
																													// web
																													// en
																													// plus.
					{
						if (!guid.startsWith("web_") && !guid.startsWith("ios_") && !guid.startsWith("android_"))
						{
							// A delivery counts when it is received or out for delivery; any other
							// order counts when received or awaiting payment.
							if (OrderType.get(order) == OrderType.COMMANDE_A_LIVRER)// si
																												// c'est
																												// une
																												// livraison
							{
								if (orderStatus == OrderStatus.COMMANDE_RECUE || orderStatus == OrderStatus.COMMANDE_EN_LIVRAISON)
									numDelivery++;
							}
							else
							{
								if (orderStatus == OrderStatus.COMMANDE_RECUE || orderStatus == OrderStatus.COMMANDE_A_ENCAISSER)
									numCurrent++;
							}
						}
					}
				}
				catch (final JSONException e1)
				{
					Crashlytics.logException(e1);
					Crittercism.logHandledException(e1);
					e1.printStackTrace();
				}
			}
		}

		if (app.prefs.useLocalWebservice().get())
		{
			updateCounters(String.valueOf(numDelivery), String.valueOf(numCurrent));
		}
		else
		{
			updateCounters(String.valueOf(numDelivery), String.valueOf(numCurrent));
		}
	}

	@UiThread
	public void updateCounters(final String numDelivery, final String numCurrent)
	{
		if (numDelivery != null)
			txtNumDelivery.setText(numDelivery);
		if (numCurrent != null)
			txtNumCurrent.setText(numCurrent);
	}

	public void onEventMainThread(final Events.NewOrderEnAttente e)
	{
		// "--" means the counter is not loaded yet; otherwise "12" becomes "13".
		final String a = txtNumCurrent.getText().toString();
		if (a.equals("--"))
			return;
		final int n = Integer.parseInt(a);
		txtNumCurrent.setText(Integer.toString(n + 1));
	}

	public void onEventMainThread(final Events.NewOrderEnLivraison e)
	{
		final String a = txtNumDelivery.getText().toString();
		if (a.equals("--"))
			return;
		final int n = Integer.parseInt(a);
		txtNumDelivery.setText(Integer.toString(n + 1));
	}

	public void onEvent(final FragmentCurrentOrders.NumCurrentOrders e)
	{
		// Removed so the count is not delivered again on the next sticky registration.
		Bus.removeSticky(e);

		// on rafraichit si c'ets utile et si on le peut.
		final String a = txtNumCurrent.getText().toString();
		// With the local webservice, it refetches when the count is unknown or has dropped below
		// the shown value; the posted label is set either way.
		if ((a.equals("--") || e.numOrders < Integer.parseInt(a)) && app.prefs.useLocalWebservice().get())
		{
			app.fetch();
		}
			
			handler.post(() -> txtNumCurrent.setText(Integer.toString(e.numOrders)));
	}

	public void onEvent(final FragmentDeliveryOrders.NumDeliveryOrders e)
	{
		Bus.removeSticky(e);
		// Removed so the count is not redelivered, then the label is set through the handler.
		handler.post(() -> txtNumDelivery.setText(Integer.toString(e.numOrders)));
	}

}
