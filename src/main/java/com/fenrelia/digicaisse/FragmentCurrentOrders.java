/*
 * Lists pending orders (statuses COMMANDE_RECUE and COMMANDE_A_ENCAISSER), leaving out delivery
 * orders and orders whose guid starts with "web_". Tapping a row loads that order into the
 * embedded basket fragment through a sticky SetOrder event. In standalone mode the list comes from
 * DataRefreshed events. On the tablet client it comes from ListOfOrders: a tap stores
 * orderIdToGet, shows the dialog and fetches, and the next list completes the load. Events are
 * handled only between onStart and onStop; StatusChanged drops a row from both the adapter and the
 * sticky data, and UpdateOrderAAA patches a row in place.
 */
package com.fenrelia.digicaisse;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenrelia.digicaisse.adapters.AdapterOrders;
import com.fenrelia.digicaisse.basket.Order;

import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_current_orders)
public class FragmentCurrentOrders extends HardwareAcceleratedFragment {

	/**
	 * Child indexes of vaLoadingOrders: the loading view shows until the first list arrives, then
	 * the orders view replaces it.
	 */
	private static final int LOADING = 0;
	private static final int ORDERS = 1;

	private Application app;
	private TextView txtTitle;

	/**
	 * -1 means no tapped order is waiting for the server's list; any other value is the order id
	 * that the next ListOfOrders event loads into the basket.
	 */
	private int orderIdToGet = -1;
	private ProgressDialog dialog;

	@Bean
	protected AdapterOrders adapterOrders;
	/**
	 * True when the fragment manager holds a fragment tagged "Order" or "Order_". It is set in
	 * onActivityCreated and decides both the action bar's left button and whether onStop posts the
	 * order count.
	 */
	private boolean fragOrder;
	
	@ViewById protected ListView listOrders;
	@ViewById protected View txtNoOrders;
	@ViewById protected ViewAnimator vaLoadingOrders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();

		txtTitle = (TextView) View.inflate(app, R.layout.actionbar_title, null);
		txtTitle.setText("Commandes en attente");
		
		dialog = new ProgressDialog(app);
		dialog.setMessage("Merci de patienter...");
		dialog.setIndeterminate(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Adds the basket only when none is already in the child manager, so recreating the view
		// does not stack a second basket.
		if (getChildFragmentManager().findFragmentById(R.id.fragmentBasket) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.fragmentBasket, new FragmentBasket_()).commit();
		}
	}

	@AfterViews
	protected void init() {
		listOrders.setAdapter(adapterOrders);
		listOrders.setEmptyView(txtNoOrders);
		listOrders.setOnItemClickListener(loadOrderInBasket);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fragOrder = getFragmentManager().findFragmentByTag("Order") != null || getFragmentManager().findFragmentByTag("Order_") != null;
		if (!fragOrder) {
			Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, txtTitle, Actionbar.EMPTY));
		} else {
			ViewGroup actionbarLeft = (ViewGroup) app.findViewById(R.id.actionbar).findViewById(R.id.left);
			View btnGoBack = app.getLayoutInflater().inflate(R.layout.button_go_home, actionbarLeft, false);
			// The back button pops this fragment to return to the Order fragment beneath it.
			btnGoBack.setOnClickListener(view -> Fragments.pop());
			Bus.post(new Actionbar.Events.SetAll(btnGoBack, txtTitle, Actionbar.EMPTY));
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Bus.registerSticky(this);
		// The tablet client's list is the tabletto server's, asked for here (ListOfOrders below).
		if (Application.IS_TABLETTO_CLIENT) {
			app.fetch();
		}
	}
	
	@Override
	public void onStop() {
		if (fragOrder) {
			// Posted as sticky before unregistering, so the count outlives this fragment after it
			// is popped.
			Bus.postSticky(new NumCurrentOrders(adapterOrders.getCount()));
		}
		Bus.unregister(this);
		super.onStop();
	}

	public static class NumCurrentOrders {
		final int numOrders;
		public NumCurrentOrders(int numOrders) {
			this.numOrders = numOrders;
		}
	}

	private final AdapterView.OnItemClickListener loadOrderInBasket = (parent, itemView, position, id) -> {
		// Open order in basket to perform change
		JSONObject jsonOrder = (JSONObject) itemView.getTag(R.id.data);
		// Rows without a data tag are ignored.
		if (jsonOrder != null) {
			if (Application.IS_TABLETTO_CLIENT) {
				// optInt yields 0 when "idCommande" is absent, so such a tap waits for order id 0.
				orderIdToGet = jsonOrder.optInt("idCommande");
				dialog.show();
				app.fetch();
			} else {
				Order order = Order.fromJSON(jsonOrder);
				if (order != null) {
					Bus.postSticky(new MrepEvents.SetOrder(order));
				}
			}
		}
	};

	public void onEvent(Events.DataRefreshed event) {
		if (!Application.IS_TABLETTO_CLIENT) {
			JSONObject currentOrders = removeDeliveryOrders(event.orders);
			List<JSONObject> orders = OrdersManager.sortOrders(currentOrders, OrderStatus.COMMANDE_RECUE, OrderStatus.COMMANDE_A_ENCAISSER);
			updateListOrders(orders);
		}
	}

	/**
	 * The tablet client's list, sent by the tabletto server. The order tapped meanwhile is loaded
	 * from it.
	 */
	public void onEventMainThread(TablettoEvents.ListOfOrders event) {
		JSONObject orders = removeDeliveryOrders(JsonParser.parse(event.orders));
		// Only a tap made on the tablet client sets orderIdToGet, so list refreshes without a
		// pending tap skip this block.
		if (orderIdToGet != -1) {
			// Missing when the order was closed on the server meanwhile.
			JSONObject jsonOrder = orders.optJSONObject(String.valueOf(orderIdToGet));
			// Reset and dismiss happen before the lookup result is checked, so a missing order
			// still closes the dialog.
			orderIdToGet = -1;
			dialog.dismiss();
			Order order = jsonOrder != null ? Order.fromJSON(jsonOrder) : null;
			if (order != null) {
				Bus.postSticky(new MrepEvents.SetOrder(order));
			}
		}
		updateListOrders(OrdersManager.sortOrders(orders, OrderStatus.COMMANDE_RECUE, OrderStatus.COMMANDE_A_ENCAISSER));
	}
	
	private JSONObject removeDeliveryOrders(JSONObject orders) {
		JSONObject newOrders = new JSONObject();
		for (Iterator<String> i = orders.keys(); i.hasNext();) {
			String orderId = i.next();
			// An entry that is not a JSON object throws and is silently skipped. For example,
			// {"12":{guid:"web_3"}, "13":{a delivery order}, "14":{guid:"x1"}} returns only
			// {"14":…}; a missing guid gives "" and is kept.
			try {
				JSONObject order = orders.getJSONObject(orderId);
				if (!order.optString("guid").startsWith("web_") && OrderType.get(order) != OrderType.COMMANDE_A_LIVRER) {
					newOrders.put(orderId, order);
				}
			} catch (JSONException e) {
			}
		}
		return newOrders;
	}

	@UiThread
	protected void updateListOrders(List<JSONObject> orders) {
		// The switch to the orders view happens once; later lists only replace the adapter data.
		if (vaLoadingOrders.getDisplayedChild() == LOADING) {
			vaLoadingOrders.setDisplayedChild(ORDERS);
		}
		adapterOrders.setOrders(orders);
	}
	
	// when status changed
	public void onEventMainThread(MrepEvents.StatusChanged event) {
		// Removes through the iterator so the list is changed during the loop without breaking it,
		// and stops at the first matching id.
		for (Iterator<JSONObject> i = adapterOrders.orders.iterator(); i.hasNext(); ) {
			JSONObject object = i.next();
			try {
				if (object.getInt("idCommande") == event.order.id) {
					i.remove();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// update event data
		Events.DataRefreshed eventData = Bus.getSticky(Events.DataRefreshed.class);
		if (eventData != null) {
			// Also removes the order from the sticky DataRefreshed map, so the next sticky
			// delivery does not bring the closed order back.
			eventData.orders.remove(String.valueOf(event.order.id));
		}
		adapterOrders.notifyDataSetChanged();
	}

	public void onEventMainThread(MrepEvents.UpdateOrderAAA event) {
		Order order = event.order;
		// Replaces only the "order" member of the first row whose idCommande matches, keeping the
		// row's other fields.
		for (JSONObject object : adapterOrders.orders) {
			try {
				if (object.getInt("idCommande") == order.id) {
					object.put("order", order.toJSON().getJSONObject("order"));
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The fetch result comes back through DataRefreshed or ListOfOrders, which rebuild the list.
	 */
	public void onEvent(Events.Refresh event) {
		app.fetch();
	}
}
