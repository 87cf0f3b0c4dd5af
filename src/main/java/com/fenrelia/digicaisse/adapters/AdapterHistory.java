/*
 * Shows order history rows built from JSON: number, time, payment breakdown, type, device, status,
 * table and total. Rows alternate gray shading, and cancelled or uncollected orders are drawn in
 * red. The constructor stores the app id plus "_" in the static PREFIX, which is stripped from
 * each order's guid to give the device label. getPayments builds a per-method summary from the
 * nested payments object, or falls back to a single line from the top-level payment type and
 * total.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.Colors;
import com.fenrelia.digicaisse.OrderStatus;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Payment;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class AdapterHistory extends BaseAdapter {
	private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.forID("Europe/Paris"));

	@SystemService
	protected LayoutInflater inflater;

	/**
	 * setContent stores the caller's list without copying it, so remove also edits the caller's
	 * list.
	 */
	public List<JSONObject> orders;

	public void setContent(List<JSONObject> orders) {
		this.orders = orders;
		notifyDataSetChanged();
	}


	/**
	 * Static, so every instance uses the app id of the most recently constructed adapter.
	 */
	private static String PREFIX;

	public AdapterHistory(Context context) {
		// The cast requires the given context to be the Application instance.
		PREFIX = ((Application) context).prefs.appId().get()+"_";
	}

	@Override
	public int getCount() {
		return (orders != null) ? orders.size() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.adapter_history, parent, false);

			holder = new ViewHolder(rowView);
			rowView.setTag(holder);

			// The payments column is hidden only at inflation, because recycled rows keep their
			// visibility.
			if (Application.LE_SPECIALE) {
				holder.txtPayments.setVisibility(View.GONE);
			}
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		JSONObject order = getItem(position);
		holder.update(order);

		// Even positions are gray and odd positions get color 0 (transparent). Both cases must be
		// set because rows are recycled.
		rowView.setBackgroundColor((position % 2 == 0) ? Colors.GRAY2 : 0);

		return rowView;
	}

	/**
	 * JSONObject does not override equals, so only the same instance that is in the list gets
	 * removed.
	 */
	public void remove(JSONObject jsonOrder) {
		orders.remove(jsonOrder);

		notifyDataSetChanged();
	}

	/**
	 * Lists the non-zero amounts two per line, with four spaces between a pair and a newline after
	 * every second entry. For example, cb, ticket and chèque amounts give "cb: X    ticket: Y"
	 * followed by a new line with "chèque: Z".
	 */
	private static String getPayments(JSONObject order) {
		String result;

		try {
			// A missing "order" or "payments" object throws JSONException and sends control to the
			// fallback below.
			JSONObject payments = order.getJSONObject("order").getJSONObject("payments");

			long cb = Price.get(payments, "cb");
			long cash = Price.get(payments, "cash");
			long tr = Price.get(payments, "tr");
			long avoir = Price.get(payments, "avoir");
			long check = Price.get(payments, "check");
			long credit = Price.get(payments, "credit");

			StringBuilder strPayments = new StringBuilder();

			int numTypePayments = 0;

			if (cb != 0) {

				strPayments.append("cb: ").append(Price.format(cb));

				numTypePayments++;
			}

			if (cash != 0) {
				if (numTypePayments == 1) {
					strPayments.append("    ");
				}

				strPayments.append("cash: ").append(Price.format(cash));

				numTypePayments++;
			}

			if (tr != 0) {
				if (numTypePayments == 1) {
					strPayments.append("    ");
				} else if (numTypePayments == 2) {
					strPayments.append("\n");
				}

				strPayments.append("ticket: ").append(Price.format(tr));

				numTypePayments++;
			}

			if (avoir != 0) {
				if (numTypePayments == 1 || numTypePayments == 3) {
					strPayments.append("    ");
				} else if (numTypePayments == 2) {
					strPayments.append("\n");
				}

				strPayments.append("avoir: ").append(Price.format(avoir));

				numTypePayments++;
			}

			if (check != 0) {
				if (numTypePayments == 1 || numTypePayments == 3) {
					strPayments.append("    ");
				} else if (numTypePayments == 2 || numTypePayments == 4) {
					strPayments.append("\n");
				}

				strPayments.append("ch\u00e8que: ").append(Price.format(check));

				numTypePayments++;
			}

			if (credit != 0) {
				if (numTypePayments == 1 || numTypePayments == 3 || numTypePayments == 5) {
					strPayments.append("    ");
				} else if (numTypePayments == 2 || numTypePayments == 4) {
					strPayments.append("\n");
				}

				strPayments.append("cr\u00e9dit: ").append(Price.format(credit));

				numTypePayments++;
			}

			// Every amount was zero, so no method was appended.
			if (numTypePayments == 0) {
				result = "Aucun paiement";
			} else {
				result = strPayments.toString();
			}

		} catch (JSONException e) {
			OrderStatus status = OrderStatus.get(order);
			// Statuses whose code is below COMMANDE_TERMINEE report no payment. Later statuses
			// show the whole total under the single payment type, and the default branch covers
			// cash and any other type.
			if (status.code < OrderStatus.COMMANDE_TERMINEE.code) {
				result = "Aucun paiement";
			} else {
				Payment payment = Payment.get(order);
				long total = Price.get(order, "total_price");
				String strTotal = Price.format(total);

				switch (payment) {
				case CREDIT_CARD:
					result = "cb: " + strTotal;
					break;
				case RESTO_TICKET:
					result = "ticket: " + strTotal;
					break;
				case AVOIR:
					result = "avoir: " + strTotal;
					break;
				case CHEQUE:
					result = "ch\u00e8que: " + strTotal;
					break;
				case CREDIT:
					result = "cr\u00e9dit: " + strTotal;
					break;
				default:
					result = "cash: " + strTotal;
					break;
				}
			}
		}

		return result;
	}


	private static class ViewHolder {
		private final TextView txtNumber;
		private final TextView txtTime;
		private final TextView txtPayments;
		private final TextView txtType;
		private final TextView txtDevice;
		private final TextView txtStatus;
		private final TextView txtZTicket;
		private final TextView txtTotalPrice;

		public ViewHolder(View view) {
			txtNumber = (TextView) view.findViewById(R.id.txtNumber);
			txtTime = (TextView) view.findViewById(R.id.txtTime);
			txtPayments = (TextView) view.findViewById(R.id.txtPayments);
			txtType = (TextView) view.findViewById(R.id.txtType);
			txtDevice = (TextView) view.findViewById(R.id.txtDevice);
			txtStatus = (TextView) view.findViewById(R.id.txtStatus);
			txtZTicket = (TextView) view.findViewById(R.id.txtZTicket);
			txtTotalPrice = (TextView) view.findViewById(R.id.txtTotalPrice);
		}

		public void update(JSONObject order) {
			String number = "Ind\u00e9finie";
			if (!order.isNull("idLocal")) {
				number = order.optString("idLocal");
			}

			String time = dateFormatter.print(order.optLong("order_time") * 1000l);
			String payments = getPayments(order);
			String type = OrderType.get(order).name;
			// replaceFirst treats PREFIX as a regular expression and strips only its first match;
			// for example, the guid "abc_3" with the prefix "abc_" gives "3".
			String device = order.optString("guid").replaceFirst(PREFIX, "");
			OrderStatus status = OrderStatus.get(order);
			int zTicket= order.optInt("z_ticket");
			String totalPrice = Price.formatWithSymbol2(Price.get(order, "total_price"));
			
			txtNumber.setText(number);
			txtTime.setText(time);
			txtPayments.setText(payments);
			txtType.setText(type);
			txtDevice.setText(device);
			txtStatus.setText(status.name);

			// the z-ticket column shows the table, "-1" meaning the bar
			String table="--";
			// A missing or JSON-null table leaves "--", and "-1" is then shown as "BAR".
			if (!order.isNull("table")) {
				table=order.optString("table","--");
			}
			table = table.equals("-1") ? "BAR"  : table;			
			txtZTicket.setText(table);
			
			txtTotalPrice.setText(totalPrice);

			// Cancelled and uncollected orders are drawn in red; every other status is drawn in
			// black.
			int color = (status == OrderStatus.COMMANDE_ANNULEE || status == OrderStatus.COMMANDE_NON_RECUPEREE) ? Color.RED : Color.BLACK;

			txtNumber.setTextColor(color);
			txtTime.setTextColor(color);
			txtPayments.setTextColor(color);
			txtType.setTextColor(color);
			txtDevice.setTextColor(color);
			txtStatus.setTextColor(color);
			txtTotalPrice.setTextColor(color);
		}
	}
}
