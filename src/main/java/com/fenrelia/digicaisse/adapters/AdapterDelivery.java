/*
 * Lists delivery orders, held as JSON objects identified by "idCommande", with a selection
 * checkbox and a delivery-person cell on each row. setOrders stores the full list and runs
 * OrderFilter, which builds the rows whose nested "order.delivery_guy" equals the current
 * constraint on the filter's worker thread, then publishes them as filteredOrders on the UI
 * thread. Every view method reads only filteredOrders. The remove and updateSuborder methods edit
 * the lists in place and then notify the list. Row clicks post Bus events carrying the order, and
 * checkbox clicks also record the order in selectedOrders.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.FragmentDeliveryOrders;
import com.fenrelia.digicaisse.Payment;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.basket.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class AdapterDelivery extends BaseAdapter implements Filterable {
	/**
	 * Prints epoch-millisecond timestamps as hour:minute in the Paris time zone; it is public, so
	 * other classes can reuse it.
	 */
	public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.forID("Europe/Paris"));

	@SystemService
	protected LayoutInflater inflater;

	/**
	 * One filter instance serves both getFilter and setOrders, so each new request goes through
	 * the same Filter queue and replaces any request that has not run yet.
	 */
	private final OrderFilter filter = new OrderFilter();

	/**
	 * Guards iteration and removal on allOrders, which the filter's worker thread also reads.
	 */
	private final Object ordersLock = new Object();

	/**
	 * setOrders keeps the caller's list rather than a copy, so the remove methods also shrink the
	 * caller's list.
	 */
	public List<JSONObject> allOrders;

	/**
	 * Null until the first filter result is published. With an empty constraint it is the very
	 * same list object as allOrders, which is why the remove methods compare references before
	 * removing a second time.
	 */
	public List<JSONObject> filteredOrders;

	/**
	 * Checked orders keyed by idCommande. The map is kept across refiltering, and getView uses it
	 * to restore checkbox state on recycled rows; a second order with the same id replaces the
	 * first.
	 */
	public final Map<Integer, JSONObject> selectedOrders = new HashMap<Integer, JSONObject>();

	/**
	 * Filtering is asynchronous, so getCount keeps reporting the previous filteredOrders until
	 * publishResults runs. The delivery-person constraint in force is applied again; it starts as
	 * "", which means no filtering.
	 */
	public void setOrders(List<JSONObject> orders) {
		allOrders = orders;
		filter.filter(filterByDeliveryGuy);
	}

	@Override
	public int getCount() {
		return (filteredOrders != null) ? filteredOrders.size() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		return filteredOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever filtering reorders or drops rows.
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and given a holder only when no recycled view is offered; a recycled
		// row reuses its holder, so update must set every field again.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.adapter_delivery, parent, false);

			holder = new ViewHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		JSONObject order = getItem(position);
		holder.update(order, position);

		return rowView;
	}

	public void remove(Order order) {

		// The lock is needed because performFiltering iterates allOrders on the filter thread.
		// Only the first row with a matching id is removed; a row whose idCommande is missing or
		// not an int is logged and skipped.
		synchronized (ordersLock) {
			for (Iterator<JSONObject> iterator = allOrders.iterator(); iterator.hasNext();) {
				JSONObject jsonObject = iterator.next();
				try {
					if (jsonObject.getInt("idCommande") == order.id){
						iterator.remove();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// When no filter is active, filteredOrders is allOrders and the row is already gone. When
		// a filter is active, the separate list needs its own removal so the row disappears before
		// the next refilter.
		if (filteredOrders != null && filteredOrders != allOrders) {
			for (Iterator<JSONObject> iterator = filteredOrders.iterator(); iterator.hasNext();) {
				JSONObject jsonObject = iterator.next();
				try {
					if (jsonObject.getInt("idCommande") == order.id){
						iterator.remove();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Matches on the idCommande of the given JSON. If that key is missing, every comparison
	 * throws, is logged, and nothing is removed.
	 */
	public void remove(JSONObject order) {
		synchronized (ordersLock) {
			for (Iterator<JSONObject> iterator = allOrders.iterator(); iterator.hasNext();) {
				JSONObject jsonObject = iterator.next();
				try {
					if (jsonObject.getInt("idCommande") == order.getInt("idCommande")){
						iterator.remove();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (filteredOrders != allOrders) {
			for (Iterator<JSONObject> iterator = filteredOrders.iterator(); iterator.hasNext();) {
				JSONObject jsonObject = iterator.next();
				try {
					if (jsonObject.getInt("idCommande") == order.getInt("idCommande")){
						iterator.remove();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		notifyDataSetChanged();
	}


	/**
	 * Replaces only the nested "order" object of the matching row and keeps top-level fields such
	 * as times and total. The filter copies references, so the same object also sits in allOrders.
	 * The list is not refiltered, so a row whose delivery_guy changed stays visible until the next
	 * filter run.
	 */
	public void updateSuborder(Order orderToUpdate) {
		if (filteredOrders == null) {
			return;
		}
		for (Iterator<JSONObject> iterator = filteredOrders.iterator(); iterator.hasNext();) {
			JSONObject cmd = iterator.next();
			try {
				if (cmd.getInt("idCommande") == orderToUpdate.id){
                    // If the order's JSON form has no "order" member, getJSONObject throws and the
                    // exception is logged, leaving the row unchanged.
                    cmd.put("order", orderToUpdate.toJSON().getJSONObject("order"));
					notifyDataSetChanged();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateSuborder(JSONObject orderToUpdate) {
		// A missing or non-numeric idCommande yields the -1 default, which makes the method return
		// without searching.
		int idOrderToUpdate = orderToUpdate.optInt("idCommande", -1);
		if (idOrderToUpdate==-1){
			return;
		}
		for (Iterator<JSONObject> iterator = filteredOrders.iterator(); iterator.hasNext();) {
			JSONObject cmd = iterator.next();
			try {
				if (cmd.getInt("idCommande") == idOrderToUpdate){
					cmd.put("order", orderToUpdate.getJSONObject("order"));
					notifyDataSetChanged();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// filtering
	////////////////////////////////////////////////////////////////////////////
	private String filterByDeliveryGuy = "";

	@Override
	public Filter getFilter() {
		return filter;
	}

	////////////////////////////////////////////////////////////////////////////
	// inner classes
	////////////////////////////////////////////////////////////////////////////
	private class ViewHolder {
		private final CheckBox cbSelected;
		private final TextView txtNumber;
		private final TextView txtTime;
		private final TextView txtDeliveryTime;
		private final TextView txtCustomerName;
		private final TextView txtPaymentType;
		private final TextView txtTotalPrice;
		private final TextView txtDeliveryGuy;

		/**
		 * Listeners are attached once per row view. They read per-row data from the view tags that
		 * update sets, so rebinding a recycled row needs no new listeners.
		 */
		public ViewHolder(View view) {
			cbSelected = (CheckBox) view.findViewById(R.id.cbSelected);
			txtNumber = (TextView) view.findViewById(R.id.txtNumber);
			txtTime = (TextView) view.findViewById(R.id.txtTime);
			txtDeliveryTime = (TextView) view.findViewById(R.id.txtDeliveryTime);
			txtCustomerName = (TextView) view.findViewById(R.id.txtCustomerName);
			txtPaymentType = (TextView) view.findViewById(R.id.txtPaymentType);
			txtTotalPrice = (TextView) view.findViewById(R.id.txtTotalPrice);
			txtDeliveryGuy = (TextView) view.findViewById(R.id.txtDeliveryGuy);

			txtDeliveryGuy.setOnClickListener(openDeliveryGuySelectionDialog);
			cbSelected.setOnClickListener(toggleSelected);
		}

		public void update(JSONObject order, int i) {
			String number = "Ind\u00e9finie";
			if (!order.isNull("idLocal")) {
				number = order.optString("idLocal");
			}

			// Times are stored in seconds and multiplied by 1000 for Joda's milliseconds. A
			// missing field gives 0, which prints as 01:00 in Paris time.
			String time = dateFormatter.print(order.optLong("order_time") * 1000l);
			String deliveryTime = dateFormatter.print(order.optLong("order_ready") * 1000l);
			String totalPrice = Price.formatWithSymbol2(Price.get(order, "total_price"));

			String customerName = "";
			String deliveryGuy = "- - -";

			// The delivery person and customer name come from the nested "order" when it exists.
			// Otherwise only a top-level customer_name is used and the delivery cell keeps the
			// placeholder; an empty delivery_guy shows the placeholder as well.
			JSONObject order2 = order.optJSONObject("order");
			if (order2 != null) {
				deliveryGuy = order2.optString("delivery_guy");
				if (deliveryGuy.isEmpty()) {
					deliveryGuy = "- - -";
				}
				if (!order2.isNull("delivery_data")) {
					customerName = order2.optJSONObject("delivery_data").optString("customer_name");
				}
			} else if (!order.isNull("customer_name")) {
				customerName = order.optString("customer_name");
			}

			txtNumber.setText(number);
			txtTime.setText(time);
			txtDeliveryTime.setText(deliveryTime);
			txtCustomerName.setText(customerName);
			txtPaymentType.setText(Payment.get(order).shortName);
			txtTotalPrice.setText(totalPrice);
			txtDeliveryGuy.setText(deliveryGuy);

			// The position tag lets openDeliveryGuySelectionDialog find the row in filteredOrders,
			// so it is valid only while that list stays unchanged.
			txtDeliveryGuy.setTag(i);

			// The checkbox carries the order object itself, which toggleSelected stores in
			// selectedOrders.
			cbSelected.setTag(order);
			cbSelected.setChecked(selectedOrders.containsKey(order.optInt("idCommande")));
		}

		/**
		 * There is one listener per holder. It reads the holder's own cbSelected, which is the
		 * clicked view and has already flipped, and it posts ToggleOrderEvent in both directions.
		 */
		private final View.OnClickListener toggleSelected = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject order = (JSONObject) v.getTag();

				int idCommande = order.optInt("idCommande");
				boolean checked = cbSelected.isChecked();

				if (checked) {
					selectedOrders.put(idCommande, order);
				} else {
					selectedOrders.remove(idCommande);
				}

				Bus.post(new FragmentDeliveryOrders.ToggleOrderEvent(order));
			}
		};
	}

	private class OrderFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();

			// The trimmed constraint is saved in the shared field so that setOrders reapplies it.
			// A null or blank constraint shows every order.
			filterByDeliveryGuy = (constraint == null) ? "" : constraint.toString().trim();

			if (filterByDeliveryGuy.length() > 0) {
				List<JSONObject> orders = new ArrayList<JSONObject>();
				synchronized (ordersLock) {
					for (JSONObject order : allOrders) {
						JSONObject order2 = order.optJSONObject("order");

						if (order2 != null) {
							String deliveryGuy = order2.optString("delivery_guy");

							// The match is exact and case-sensitive; orders without a nested
							// "order" never match.
							if (deliveryGuy.equals(filterByDeliveryGuy)) {
								orders.add(order);
							}
						}
					}
				}
				filterResults.values = orders;
				filterResults.count = orders.size();
			} else {
				// The unfiltered result is allOrders itself, not a copy, which makes
				// filteredOrders == allOrders after publishing.
				filterResults.values = allOrders;
				filterResults.count = allOrders.size();
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			filteredOrders = (List<JSONObject>) filterResults.values;

			notifyDataSetChanged();
		}
	}

	/**
	 * A single listener shared by every row; it finds the order through the position tag set in
	 * update.
	 */
	private final View.OnClickListener openDeliveryGuySelectionDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			JSONObject order = filteredOrders.get(position);
			Bus.post(new FragmentDeliveryOrders.OpenSelectionDialog(order));
		}
	};

}
