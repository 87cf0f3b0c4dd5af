/*
 * Screen for settling delivery orders held by a second till reached through app.client. The user
 * selects orders, enters payments by method and sends a cash-in request. onStart registers on Bus
 * and sends AskIfRunning. The ACK event asks for orders, and ListOfOrders2 fills adapterDelivery
 * through updateData. Selecting orders and adding or removing payments all change totalToPayin
 * through offsetRemainingPrice. validate sends CashIn only when that total reaches zero, and the
 * Success event splits the payments over the selected orders and stores each one in the local
 * database. The flags hasReceivedACK and hasReceivedResponse are read by 5000 ms timeout runnables
 * posted on handler.
 */
package com.fenrelia.digicaisse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterDelivery;
import com.fenrelia.digicaisse.adapters.AdapterPayment;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.models.PayinKeypad;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_remote_delivery_orders)
public class FragmentRemoteDeliveryOrders extends HardwareAcceleratedFragment {

	/**
	 * Bus event that carries one remote order; onEvent(OpenSelectionDialog) answers it with a
	 * dialog to pick the delivery guy for that order.
	 */
	public static class OpenSelectionDialog {
		public final JSONObject order;

		public OpenSelectionDialog(final JSONObject order) {
			this.order = order;
		}
	}

	/**
	 * Index of the ViewAnimator child that shows the order list; onStop switches back to child 0,
	 * and updateListOrders moves to this child once data arrives.
	 */
	public static final int ORDERS = 1;

	private Application app;

	private TextView txtTitle;
	
	@ViewById
	protected ListView listReadying;

	@ViewById
	protected TextView txtLeftToPayin;

	@ViewById
	protected View txtNoOrdersReadying;

	@ViewById
	protected TextView txtCash;
	@ViewById
	protected TextView txtCB;
	@ViewById
	protected TextView txtTR;
	@ViewById
	protected TextView txtAvoir;
	@ViewById
	protected TextView txtCheck;

	@ViewById
	protected CheckBox cbToggleAll;

	protected NetworkHelper networkHelper;

	final Handler handler = new Handler();

	@ViewById
	protected ViewAnimator vaReadying;

	@ViewById
	protected View llPayments;

	@ViewById
	protected ListView listPayments;
	@Bean
	protected AdapterPayment adapterPayment;

	@Bean
	protected AdapterDelivery adapterDelivery;

	private ProgressDialog dialogWaitingForResponse;

	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<DBEntryOrder, Integer> ordersDAO;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (Application) getActivity();

		// The title view and the actions layout built in init are handed to the action bar in
		// onActivityCreated, so both must exist before that call.
		txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Livraisons seconde caisse");

		// Not cancelable, so it stays up until an Error or Success event or the 5000 ms timeout in
		// validate hides it.
		dialogWaitingForResponse = new ProgressDialog(app);
		dialogWaitingForResponse.setMessage("En attente de réponse de la seconde caisse...");
		dialogWaitingForResponse.setIndeterminate(true);
		dialogWaitingForResponse.setCancelable(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Adds the basket child only when it is absent, so re-creating the view does not stack a
		// second basket fragment.
		if (getChildFragmentManager().findFragmentById(R.id.fragmentBasket) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.fragmentBasket, new FragmentBasket_()).commit();
		}
	}

	private Spinner spinDeliveryGuys;
	private LinearLayout actions;
	@AfterViews
	protected void init() {

		// Built in code rather than in the layout because it goes into the action bar, inside
		// actions, next to the refresh button.
		spinDeliveryGuys = new Spinner(app);
		spinDeliveryGuys.setOnItemSelectedListener(filterByDeliveryGuy);

		final ImageView refresh = new ImageView(app);
		refresh.setImageResource(R.drawable.sync);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkIfConnected();
			}
		});
		refresh.setScaleX(0.6f);
		refresh.setScaleY(0.6f);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 30;
		refresh.setLayoutParams(lp);

		actions = new LinearLayout(app);
		actions.addView(refresh);
		actions.addView(spinDeliveryGuys);

		// Refreshes the per-method totals whenever the adapter's data or filter changes, so the
		// figures always follow the orders currently shown.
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
		// Row clicks go through loadOrderInBasket, which clicks the row's checkbox, so both kinds
		// of click take the same path.
		listReadying.setOnItemClickListener(loadOrderInBasket);

		adapterPayment.displaySuperShortNames();
		listPayments.setAdapter(adapterPayment);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		networkHelper = new NetworkHelper(app);

		// When an "Order" fragment is in the stack, the left action-bar button becomes a back
		// button that pops it instead of the home button.
		boolean fragOrder = getFragmentManager().findFragmentByTag("Order") != null || getFragmentManager().findFragmentByTag("Order_") != null;

		if (!fragOrder) {
			Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, actions));
		} else {
			final ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
			final View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
			btnGoBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Fragments.pop();
				}
			});
			Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, actions));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Bus.registerSticky(this);

		// Pinging here, after registerSticky, makes sure the ACK reply has a registered receiver.
		checkIfConnected();
	}

	private void checkIfConnected() {
		// Cleared before each ping so an ACK from an earlier attempt cannot cancel this attempt's
		// timeout popup.
		hasReceivedACK = false;
		if (app.client.isConnected()) {
			app.client.sendToServer(new RemoteDeliveryEvents.AskIfRunning());

			// The runnable is kept in pingTimeout so onStop can remove it; if no ACK arrives
			// within 5000 ms, the popup lets the user retry or leave the screen.
			handler.postDelayed(pingTimeout = new Runnable() {
				@Override
				public void run() {
					if (!hasReceivedACK) {
						Popup.dialog("Seconde caisse", "La connexion n'a pas pu être établi avec la seconde caisse. Veuillez vérifier que celle-ci est allumé et que le logiciel ProCaisse est ouvert.",
								"J'ai vérifié", "Annuler", new Runnable() {
									@Override
									public void run() {
										checkIfConnected();
									}
								}, new Runnable() {
									@Override
									public void run() {
										app.onBackPressed();
									}
								});
					}
				}
			}, 5000);
		} else {
			// When there is no connection at all, the same retry-or-leave popup is shown at once,
			// with no ping.
			Popup.dialog("Seconde caisse", "La connexion n'a pas pu être établi avec la seconde caisse. Veuillez vérifier que celle-ci est allumé et que le logiciel ProCaisse est ouvert.", "J'ai vérifié",
					"Annuler", new Runnable() {
						@Override
						public void run() {
							checkIfConnected();
						}
					}, new Runnable() {
						@Override
						public void run() {
							app.onBackPressed();
						}
					});
		}
	}

	/**
	 * Volatile because the ACK handler writes it and the delayed runnable on handler reads it.
	 */
	private volatile boolean hasReceivedACK;

	private Runnable pingTimeout;

	/**
	 * An ACK means the second till is up, so the order list is requested next; that reply arrives
	 * as ListOfOrders2.
	 */
	public void onEventMainThread(final RemoteDeliveryEvents.ACK event) {
		hasReceivedACK = true;

		app.client.sendToServer(new RemoteDeliveryEvents.AskForOrders());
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
		vaReadying.setDisplayedChild(0);
		// Resetting firstTime makes the next order list after a restart apply directly, without
		// the update prompt.
		firstTime = true;
		handler.removeCallbacks(pingTimeout);

		Bus.unregister(this);
		super.onStop();
	}

	/**
	 * Runs on the UI thread because it changes views; it shows the list child the first time and
	 * then hands the orders to the adapter.
	 */
	@UiThread
	protected void updateListOrders(final List<JSONObject> ordersReadying) {
		if (vaReadying.getDisplayedChild() != ORDERS) {
			vaReadying.setDisplayedChild(ORDERS);
		}
		adapterDelivery.setOrders(ordersReadying);
	}

	/**
	 * Sums total_price of the filtered orders by payment type, so the figures follow the
	 * delivery-guy filter. Orders whose type is none of the five listed add to no total. When
	 * filteredOrders is null, the labels are left as they were.
	 */
	private void updateTotal() {
		long cb = 0, cash = 0, tr = 0, avoir = 0, check = 0;
		
		if(adapterDelivery.filteredOrders != null) {
			for (final JSONObject order : adapterDelivery.filteredOrders) {
				final long total = Price.get(order, "total_price");
				switch (Payment.get(order)) {
					case CREDIT_CARD:
						cb += total;
						break;
					case CASH:
						cash += total;
						break;
					case AVOIR:
						avoir += total;
						break;
					case RESTO_TICKET:
						tr += total;
						break;
					case CHEQUE:
						check += total;
						break;
					default:
				}
			}
	
			txtCash.setText(Price.formatWithSymbol2(cash));
			txtCB.setText(Price.formatWithSymbol2(cb));
			txtTR.setText(Price.formatWithSymbol2(tr));
			txtAvoir.setText(Price.formatWithSymbol2(avoir));
			txtCheck.setText(Price.formatWithSymbol2(check));
		}
	}
	
	private ArrayAdapter<String> adapterDeliveryGuys;
	
	/**
	 * The choices come from adapterDeliveryGuys, which updateData builds from the names found in
	 * the current order list.
	 */
	public void onEvent(final OpenSelectionDialog event) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(app);
		builderSingle.setTitle("Veuillez sélectionner le livreur:");

		builderSingle.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builderSingle.setAdapter(adapterDeliveryGuys, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String deliveryGuy = adapterDeliveryGuys.getItem(which);
				
				final JSONObject order = event.order;
				// Only orders with an "order" sub-object are updated; the chosen name is written
				// there as delivery_guy, and the app id is added to the outer object.
				JSONObject subOrder = order.optJSONObject("order");
				if(subOrder != null) {
					try {
						subOrder.put("delivery_guy", deliveryGuy);
						order.put("idApp", app.prefs.appId().get());
					} catch (JSONException e) { }
					
					WebserviceLocal.updateOrder(app, order, new NetworkHelper.Callback() {
						@Override
						public boolean onSuccess(JSONObject data) {
							// The success callback posts the adapter update on handler rather than
							// changing the adapter inside the callback.
							handler.post(new Runnable() {
								@Override
								public void run() {
									adapterDelivery.updateSuborder(order);
								}
							});
							return true;
						}
					});
				}
			}
		});
		builderSingle.show();
	}
	
	/**
	 * A payment larger than what is left is clamped. Example: totalToPayin 1200 and a keypad value
	 * of 2000 add an entry of 1200, and offsetRemainingPrice(-1200) brings the total to 0, which
	 * deactivates the keypad.
	 */
	public void onEvent(final PayinKeypad.AddPayment event) {
		long value = event.value;
		if (value != 0) {
			if (value > totalToPayin) {
				value = totalToPayin;
			}

			adapterPayment.add(event.payment.code, value);

			offsetRemainingPrice(-value);
		}
	}

	@Click(R.id.validate)
	protected void validate() {
		// Checks run in order. No selection shows a popup. No payment returns without a message. A
		// non-zero remaining total shows a popup. Only then are the selected ids sent.
		if(adapterDelivery.selectedOrders.isEmpty()) {
			Popup.dialog("Total", "Merci de sélectionner les commandes à décaisser.");
		} else if(adapterPayment.isEmpty()) {
			return;
		} else if(totalToPayin != 0) {
			Popup.dialog("Total", "Merci de compléter le total à payer.");
		} else {
			int[] ids = new int[adapterDelivery.selectedOrders.size()];
			int i = 0;
			for (int idCommande : adapterDelivery.selectedOrders.keySet()) {
				ids[i++] = idCommande;
			}

			hasReceivedResponse = false;
			dialogWaitingForResponse.show();
			
			app.client.sendToServer(new RemoteDeliveryEvents.CashIn(ids));
			
			// After 5000 ms the wait dialog is hidden in every case, and the failure popup is
			// shown only when neither Success nor Error set hasReceivedResponse.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialogWaitingForResponse.hide();
					
					if(!hasReceivedResponse) {
						Popup.dialog("Seconde caisse", "Pas de réponse de la seconde caisse, les commandes n'ont pas été décaissé." +
								" Veuillez vérifier que la seconde caisse est allumé et que le logiciel ProCaisse est lancé. Valider de nouveau"
								+ " le décaissement par la suite.");
					}
				}
			}, 5000);
		}
	}

	private volatile boolean hasReceivedResponse;
	
	public void onEventMainThread(final RemoteDeliveryEvents.Error event) {
		hasReceivedResponse = true;
		
		dialogWaitingForResponse.hide();
		Popup.dialog("Seconde caisse", "Une erreur s'est produite sur la seconde caisse. Les commandes n'ont pas été décaissé.");
	}
	
	public void onEventMainThread(final RemoteDeliveryEvents.Success event) {
		hasReceivedResponse = true;
		
		dialogWaitingForResponse.hide();
		// Adds up what was entered per method. Avoir entries are counted in no total here, so they
		// are not spread over the orders below.
		long cbPaid = 0, cashPaid = 0, trPaid = 0, checkPaid = 0;
		for(AdapterPayment.PaymentEntry payment : adapterPayment.payments) {
			switch (Payment.get(payment.type)) {
				case CREDIT_CARD:
					cbPaid += payment.value;
					break;
				case CASH:
					cashPaid += payment.value;
					break;
				case AVOIR:
					break;
				case RESTO_TICKET:
					trPaid += payment.value;
					break;
				case CHEQUE:
					checkPaid += payment.value;
					break;
				default:
			}
		}
		
		
		// Decaissage validé, on va définir les paiements correspondant
		for (JSONObject order : adapterDelivery.selectedOrders.values()) {
			try {
				JSONObject payments = new JSONObject();
				order.getJSONObject("order").put("payments", payments);
	
				long cb = 0, cash = 0, tr = 0, check = 0;
				long remainingToPay = Price.get(order, "total_price");
				
				if(remainingToPay > 0 && cbPaid > 0) {
					if(cbPaid <= remainingToPay) {
						cb += cbPaid;
						remainingToPay -= cbPaid;
						cbPaid = 0;
					} else {
						cb += remainingToPay;
						cbPaid -= remainingToPay;
						remainingToPay = 0;
					}
					payments.put("cb", Price.format(cb));
				}
				if(remainingToPay > 0 && cashPaid > 0) {
					if(cashPaid <= remainingToPay) {
						cash += cashPaid;
						remainingToPay -= cashPaid;
						cashPaid = 0;
					} else {
						cash += remainingToPay;
						cashPaid -= remainingToPay;
						remainingToPay = 0;
					}
					payments.put("cash", Price.format(cash));
				}
				if(remainingToPay > 0 && trPaid > 0) {
					if(trPaid <= remainingToPay) {
						tr += trPaid;
						remainingToPay -= trPaid;
						trPaid = 0;
					} else {
						tr += remainingToPay;
						trPaid -= remainingToPay;
						remainingToPay = 0;
					}
					payments.put("tr", Price.format(tr));
				}
				if(remainingToPay > 0 && checkPaid > 0) {
					if(checkPaid <= remainingToPay) {
						check += checkPaid;
						checkPaid = 0;
					} else {
						check += remainingToPay;
						checkPaid -= remainingToPay;
					}
					payments.put("check", Price.format(check));
				}
	
				// Each settled order leaves the list, gets a new idLocal and is stored locally
				// with the finished status. An exception on one order is printed, and the loop
				// goes on to the next order.
				adapterDelivery.remove(order);
				
				order.put("idLocal", WebserviceLocal.getNewIdLocal(app));
	
				final DBEntryOrder dbEntryOrder = new DBEntryOrder(order.toString(), order.optLong("order_time"), OrderStatus.COMMANDE_TERMINEE.code, app.prefs.appId().get());
				dbEntryOrder.ready = order.optLong("order_ready");
				this.ordersDAO.create(dbEntryOrder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Resetting the spinner to "all" triggers filterByDeliveryGuy, which refilters the list.
		// When it is already at 0, the adapter is refreshed directly instead.
		if(spinDeliveryGuys.getSelectedItemPosition() != 0) {
			spinDeliveryGuys.setSelection(0);
		} else {
			adapterDelivery.notifyDataSetChanged();
		}
		

		// Clears the payments, the remaining total, the select-all box, the basket and the
		// selection, ready for the next cash-in.
		adapterPayment.clear();
		totalToPayin = 0;
		txtLeftToPayin.setText(Price.ZERO);
		cbToggleAll.setChecked(false);
		Bus.post(new FragmentBasket.HideEvent());

		llPayments.setVisibility(View.GONE);
		this.adapterDelivery.selectedOrders.clear();
	}

	@ItemClick(R.id.listPayments)
	protected void removePayment(final int position) {
		// Removing a payment adds its value back to what is left to pay.
		final AdapterPayment.PaymentEntry payment = adapterPayment.remove(position);
		offsetRemainingPrice(payment.value);
	}

	/**
	 * totalToPayin is the amount still to be covered by payments. Selecting orders raises it, and
	 * payments lower it. Going from 0 to a positive value activates the keypad, and reaching
	 * exactly 0 deactivates it. Example: from 0, selecting an order of 1500 posts Activate and
	 * shows 1500.
	 */
	private void offsetRemainingPrice(final long value) {
		// User is validating for the first time
		if (totalToPayin == 0 && value > 0) {
			Bus.post(new PayinKeypad.Activate());
		}

		totalToPayin += value;
		txtLeftToPayin.setText(Price.formatWithSymbol2(totalToPayin));

		if (totalToPayin == 0) {
			Bus.post(new PayinKeypad.Deactivate());
		}
	}

	@Click(R.id.cbToggleAll)
	protected void toggleAll() {
		// Only the filtered orders whose state differs from the checkbox are changed, each one
		// adding or subtracting its total_price, so hidden orders keep their selection.
		final boolean toggleValueID = cbToggleAll.isChecked();
		for (final JSONObject order : adapterDelivery.filteredOrders) {
			final int idCommande = order.optInt("idCommande");

			final boolean checked = adapterDelivery.selectedOrders.containsKey(idCommande);
			if (checked != toggleValueID) {
				if (toggleValueID) {
					adapterDelivery.selectedOrders.put(idCommande, order);
				} else {
					adapterDelivery.selectedOrders.remove(idCommande);
				}

				long totalPrice = Price.get(order, "total_price");
				if (!toggleValueID) {
					totalPrice = -totalPrice;
				}
				offsetRemainingPrice(totalPrice);
			}
		}
		adapterDelivery.notifyDataSetChanged();
	}

	/**
	 * The price is added when the order's id is in selectedOrders as the event arrives, and
	 * subtracted otherwise. The Order is also posted sticky on Bus so the basket can show it.
	 */
	public void onEvent(final FragmentDeliveryOrders.ToggleOrderEvent event) {
		final Order order = Order.fromJSON(event.order);
		Bus.postSticky(new MrepEvents.SetOrder(order));
		if (order == null) {
		} else {
			final boolean isOrderBeingValidated = adapterDelivery.selectedOrders.containsKey(order.id);

			offsetRemainingPrice(isOrderBeingValidated ? order.totalPrice : -order.totalPrice);

			if (!isOrderBeingValidated) {
				// On deselection, the selected total is recomputed from all orders, not only the
				// filtered ones, and compared with the payments entered.
				long totalToPayin = 0;
				for (final JSONObject jsonOrder : adapterDelivery.allOrders) {
					if (adapterDelivery.selectedOrders.containsKey(jsonOrder.optInt("idCommande"))) {
						totalToPayin += Price.get(jsonOrder, "total_price");
					}
				}

				long totalPayments = 0;
				for (AdapterPayment.PaymentEntry payment : adapterPayment.payments) {
					totalPayments += payment.value;
				}

				if (totalPayments > totalToPayin) {
					// We remove paiements
					long value;
					// Payments are dropped from the newest backwards until they no longer exceed
					// the selected total. Example: selected 1000 with payments 600 and 700. The
					// 700 entry is removed, its value goes back to the remaining total, and since
					// 600 differs from 1000 the keypad is activated again.
					for (final ListIterator<AdapterPayment.PaymentEntry> it = adapterPayment.payments.listIterator(adapterPayment.payments.size()); it.hasPrevious() && totalPayments > totalToPayin;) {
						value = it.previous().value;
						it.remove();
						totalPayments -= value;
						offsetRemainingPrice(value);
					}
					adapterPayment.notifyDataSetChanged();
				}

				if (totalPayments != totalToPayin) {
					Bus.post(new PayinKeypad.Activate());
				}
			}
		}

		checkIfAllSelected();
	}

	private long totalToPayin;

	/**
	 * The toggle-all box is checked only when at least one order is shown and every shown order is
	 * selected; a null or empty filtered list leaves it unchecked.
	 */
	private void checkIfAllSelected() {
		boolean allSelected = true;
		if (adapterDelivery.filteredOrders != null && !adapterDelivery.filteredOrders.isEmpty())
			for (final JSONObject order : adapterDelivery.filteredOrders) {
				if (!adapterDelivery.selectedOrders.containsKey(order.optInt("idCommande"))) {
					allSelected = false;
					break;
				}
			}
		else {
			allSelected = false;
		}

		cbToggleAll.setChecked(allSelected);
	}
	
	private boolean firstTime = true;
	
	/**
	 * The first list is applied at once. Later lists ask first, because updateData drops the
	 * current selection and payments.
	 */
	public void onEvent(final RemoteDeliveryEvents.ListOfOrders2 event) {
		
		final JSONObject jsonOrders = JsonParser.parse(event.orders);

		if(firstTime) {
			updateData(jsonOrders);
			firstTime = false;
		} else {
			Popup.dialog("Mise à jour", "De nouvelles données viennent d'être envoyé par la seconde caisse."
					+ " Souhaitez-vous mettre à jour l'affichage?\nLe décaissement en cour sera annulé et toutes les commandes seront désélectionnées.",
					"Mettre à jour","Ne rien faire", new Runnable() {
						@Override
						public void run() {
							updateData(jsonOrders);
						}
					});
		}
	}
	
	private void updateData(final JSONObject jsonOrders) {
		// The selection is cleared before the new list is read. Delivery-guy names are collected
		// in a set, so duplicates and empty names are left out and their order is not fixed.
		adapterDelivery.selectedOrders.clear();

		final Set<String> uniqueDeliveryGuys = new HashSet<String>();
		
		final List<JSONObject> orders = OrdersManager.sortOrders(jsonOrders);
		for (JSONObject order : orders) {
			String deliveryGuy = null;
			final JSONObject subOrder = order.optJSONObject("order");
			if(subOrder != null) {
				deliveryGuy = subOrder.optString("delivery_guy");
				if(deliveryGuy.isEmpty()) {
					deliveryGuy = null;
				}
			}
			if(deliveryGuy != null) {
				uniqueDeliveryGuys.add(deliveryGuy);
			}
		}

		// View and adapter changes are posted on handler. Position 0 of the spinner is the "all"
		// label, which is why filterByDeliveryGuy treats position 0 as no filter.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapterPayment.clear();
				totalToPayin = 0;
				txtLeftToPayin.setText(Price.ZERO);
				cbToggleAll.setChecked(false);
				updateListOrders(orders);
				
				adapterDeliveryGuys = new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1, uniqueDeliveryGuys.toArray(new String[uniqueDeliveryGuys.size()]));
		    	
		    	List<String> deliveryGuysNamesFilter = new ArrayList<String>();
		    	deliveryGuysNamesFilter.add("Tous les livreurs");
		    	Collections.addAll(deliveryGuysNamesFilter, uniqueDeliveryGuys.toArray(new String[uniqueDeliveryGuys.size()]));
		    	
				ArrayAdapter<String> adapterDeliveryGuysFilter = new ArrayAdapter<String>(app, R.layout.simple_spinner_item2, deliveryGuysNamesFilter);
				adapterDeliveryGuysFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    	spinDeliveryGuys.setAdapter(adapterDeliveryGuysFilter);
			}
		});
	}

	@Click(R.id.btnShowPayments)
	protected void showPayments() {
		if (llPayments.getVisibility() == View.VISIBLE) {
			llPayments.setVisibility(View.GONE);
		} else {
			llPayments.setVisibility(View.VISIBLE);
		}
	}

	private final AdapterView.OnItemClickListener loadOrderInBasket = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final View cbSelected = view.findViewById(R.id.cbSelected);
			cbSelected.performClick();
		}
	};
	
	private final AdapterView.OnItemSelectedListener filterByDeliveryGuy = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(position == 0) {
				// A null constraint shows every order. Any other choice filters by the selected
				// name and hides the basket.
				adapterDelivery.getFilter().filter(null);
			} else {
				adapterDelivery.getFilter().filter((String)spinDeliveryGuys.getSelectedItem());
				Bus.post(new FragmentBasket.HideEvent());
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
}
