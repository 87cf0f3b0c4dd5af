/*
 * Lists TicketRestoBatch rows, each with a selection checkbox, date, quantity and amount.
 * Selection lives in each batch's isSelected flag, and setAllSelected sets that flag on every
 * batch. Tapping a row's checkbox writes its state to the batch tagged on it and posts a
 * DialogPrintBatchSummary.ToggleBatchEvent on Bus with the new state. Rows are reused through a
 * ViewHolder kept as the row tag.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.DialogPrintBatchSummary;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.database.TicketRestoBatch;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@EBean
public class AdapterTicketRestoBatches extends BaseAdapter {
	@SystemService
	protected LayoutInflater inflater;

	/**
	 * Public and kept by reference, so callers share the same batch objects whose isSelected flags
	 * this adapter changes.
	 */
	public List<TicketRestoBatch> batches;

	public void setBatches(List<TicketRestoBatch> batches) {
		this.batches = batches;
		notifyDataSetChanged();
	}
	
	/**
	 * Needs batches to be set first, because a null list throws here. Unlike a single checkbox
	 * tap, it posts no event.
	 */
	public void setAllSelected(boolean isAllSelected)
	{
		for(TicketRestoBatch b:batches)
		{
			b.isSelected = isAllSelected;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return batches == null ? 0 : batches.size();
	}

	@Override
	public TicketRestoBatch getItem(int position) {
		return batches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.adapter_ticket_resto_batch, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final TicketRestoBatch o = getItem(position);
		holder.update(o);

		return view;
	}

	/**
	 * Prints dates as day/month/year in the Europe/Paris zone, whatever the device's time zone.
	 */
	private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy").withZone(DateTimeZone.forID("Europe/Paris"));
	private static class ViewHolder {
		private final CheckBox cbSelected;
		private final TextView txtDate;
		private final TextView txtQuantity;
		private final TextView txtAmount;

		public ViewHolder(View v) {
			cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
			txtDate = (TextView) v.findViewById(R.id.txtDate);
			txtQuantity = (TextView) v.findViewById(R.id.txtQuantity);
			txtAmount = (TextView) v.findViewById(R.id.txtAmount);
			cbSelected.setOnClickListener(toggleSelected);
		}

		public void update(TicketRestoBatch o) {
			cbSelected.setChecked(o.isSelected);
			// date is multiplied by 1000 to turn seconds into the milliseconds print expects. For
			// example, 86400 prints 02/01/1970.
			txtDate.setText(dateFormatter.print(o.date*1000L));
			txtQuantity.setText(String.valueOf(o.quantity));
			txtAmount.setText(Price.formatWithSymbol2(o.amount));
			// The tag is refreshed on each bind, so a recycled checkbox updates the batch now
			// shown and not the one it showed before.
			cbSelected.setTag(o);
		}

		private final View.OnClickListener toggleSelected = (view) ->  {
			TicketRestoBatch b = (TicketRestoBatch)view.getTag();
			b.isSelected = ((CheckBox)view).isChecked();
			Bus.post(new DialogPrintBatchSummary.ToggleBatchEvent(b.isSelected));
		};
	}
}
