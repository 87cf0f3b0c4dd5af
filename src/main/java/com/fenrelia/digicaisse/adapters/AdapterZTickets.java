/*
 * Shows one row per ZTicket from the list given to setContent. Each row holds the ticket's number,
 * opening and closing times, the amount for each payment kind and the total. getView reuses
 * recycled rows through a ViewHolder tag and fills them with ViewHolder.update. It shades even
 * positions with Colors.GRAY2 and clears odd ones to transparent. Rows need the inflater, which
 * AdapterZTickets_ supplies.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Colors;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.ZTicket;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@EBean
public class AdapterZTickets extends BaseAdapter {
	@SystemService
	protected LayoutInflater inflater;
	
	/**
	 * Public and kept by reference. A null list shows no rows, and getItem must not be called
	 * until a list is set.
	 */
	public List<ZTicket> ztickets;
	
	public void setContent(List<ZTicket> ztickets) {
		this.ztickets=ztickets;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return ztickets != null ? ztickets.size() : 0;
	}

	@Override
	public ZTicket getItem(int position ) {
		return ztickets.get(position);
	}

	@Override
	public long getItemId(int position ) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.adapter_ztickets, parent, false);
			holder = new ViewHolder(view);
			view.setTag( holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		final ZTicket o = getItem(position);
		holder.update(o);
		// Set on every bind, including 0 (transparent) for odd positions, because a recycled row
		// may still carry the gray from an even one. Positions 0, 2 and 4 are gray, and 1 and 3
		// are clear.
		view.setBackgroundColor(position%2==0?Colors.GRAY2:0);
		
		return view;
	}

	/**
	 * openedAt and closedAt are passed straight to print, so they are read as epoch milliseconds,
	 * unlike the seconds in batch dates. They are shown in the Europe/Paris zone as day/month/year
	 * - hour:minute.
	 */
	private final static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Paris"));
	
	private static class ViewHolder
	{
		private final TextView txtNumber;
		private final TextView txtOpenedAt;
		private final TextView txtClosedAt;
		private final TextView txtCash;
		private final TextView txtCB;
		private final TextView txtTR;
		private final TextView txtAvoir;
		private final TextView txtCheck;
		private final TextView txtTotal;
			
		public ViewHolder(View v )
		{
			txtNumber = (TextView)v.findViewById(R.id.txtNumber);
			txtOpenedAt = (TextView)v.findViewById(R.id.txtOpenedAt);
			txtClosedAt = (TextView)v.findViewById(R.id.txtClosedAt);
			txtCash = (TextView)v.findViewById(R.id.txtCash);
			txtCB = (TextView)v.findViewById(R.id.txtCB);
			txtTR = (TextView)v.findViewById(R.id.txtTR);
			txtAvoir = (TextView)v.findViewById(R.id.txtAvoir);
			txtCheck = (TextView)v.findViewById(R.id.txtCheck);
			txtTotal = (TextView)v.findViewById(R.id.txtTotal);
		}
			
		public void update(ZTicket o)
		{
			txtNumber.setText(String.valueOf(o.number));
			txtOpenedAt.setText(dateFormatter.print(o.openedAt));
			txtClosedAt.setText(dateFormatter.print(o.closedAt));
			// Each payment amount and the total go through Price.formatWithSymbol2, so their units
			// and currency symbol follow that helper.
			txtCash.setText(Price.formatWithSymbol2(o.cash));
			txtCB.setText(Price.formatWithSymbol2(o.cb));
			txtTR.setText(Price.formatWithSymbol2(o.tr));
			txtAvoir.setText(Price.formatWithSymbol2(o.avoir));
			txtCheck.setText(Price.formatWithSymbol2(o.check));
			txtTotal.setText(Price.formatWithSymbol2(o.totalTTC));
		}
	}
}
