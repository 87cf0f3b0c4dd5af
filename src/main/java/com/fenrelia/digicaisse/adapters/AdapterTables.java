/*
 * Shows one row per Entry, labelled with its table number and cutlery count, from the list given
 * to setContent. getView reuses recycled rows and keeps the ViewHolder under the R.id.holder tag
 * key. It also stores the bound Entry under R.id.data, so the row's entry, with its order and
 * client number, can be read back from the view. The inflater must be set before rows are drawn,
 * as AdapterTables_ does.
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
import org.json.JSONObject;

@EBean
public class AdapterTables extends BaseAdapter {
	@SystemService
	protected LayoutInflater inflater;
	public static class Entry
	{
		public final int table;
		public final int cutlery;
		/**
		 * order and numClient are not final, unlike table and cutlery, so they can change on an
		 * entry already in the list; getView displays neither of them.
		 */
		public JSONObject order;
		public int numClient;

		public Entry(int table, int cutlery, JSONObject order, int numClient)
		{
			this.table=table;
			this.cutlery=cutlery;
			this.order=order;
			this.numClient=numClient;
		}
	}
	private List<Entry> entries;
	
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
			view = inflater.inflate(R.layout.adapter_tables, parent, false);
			holder = new ViewHolder(view);
			view.setTag(R.id.holder, holder);
		} else {
			holder = (ViewHolder) view.getTag(R.id.holder);
		}

		final Entry entry = getItem(position);
		holder.update(entry);
		// Set on every bind, not only on inflation, because a recycled row must point to the entry
		// it now shows.
		view.setTag(R.id.data, entry);

		return view;
	}

	private static class ViewHolder
	{
		private final TextView txtTable;
		private final TextView txtCutlery;
		
		public ViewHolder(View v )
		{
			txtTable = (TextView)v.findViewById(R.id.txtTable);
			txtCutlery = (TextView)v.findViewById(R.id.txtCutlery);
		}
		
		/**
		 * For example, table 4 with 2 cutlery shows "Table 4" and "2 couverts".
		 */
		public void update(Entry o)
		{
			txtTable.setText("Table " + o.table);
			txtCutlery.setText(o.cutlery + " couverts");
		}
	}
}
