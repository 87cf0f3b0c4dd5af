/*
 * Feeds a list view with one row per Entry, each showing three ready-made strings. setContent
 * swaps the backing list and refreshes the view. getView inflates adapter_tr2 only when no row is
 * recycled, and keeps the three text views in a ViewHolder stored as the row's tag. It then copies
 * the entry's strings into those views. The inflater field must be filled before the first
 * getView, which AdapterTR2_ does when it is built.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AdapterTR2 extends BaseAdapter {
	@SystemService
	protected LayoutInflater inflater;
	/**
	 * Immutable row data shown exactly as given, so any formatting of quantity or amount happens
	 * before the entry is built.
	 */
	public static class Entry
	{
		public final String emitter;
		public final String quantity;
		public final String amount;
		public Entry(String emitter, String quantity, String amount)
		{
			this.emitter=emitter;
			this.quantity=quantity;
			this.amount=amount;
		}
	}
		
	private List<Entry> entries;
	
	/**
	 * The list is kept by reference, not copied, and a null list makes getCount report zero rows.
	 */
	public void setContent(List<Entry> entries) {
		this.entries=entries;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Entry getItem(int position ) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position ) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.adapter_tr2, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Entry entry = getItem(position);
		holder.update(entry);

		return view;
	}

	private static class ViewHolder
	{
		private final TextView txtEmitter;
		private final TextView txtQuantity;
		private final TextView txtAmount;
		
		public ViewHolder(View v )
		{
			txtEmitter = (TextView)v.findViewById(R.id.txtEmitter);
			txtQuantity = (TextView)v.findViewById(R.id.txtQuantity);
			txtAmount = (TextView)v.findViewById(R.id.txtAmount);
		}
		
		public void update(Entry o)
		{
			txtEmitter.setText(o.emitter);
			txtQuantity.setText(o.quantity);
			txtAmount.setText(o.amount);
		}
	}
}
