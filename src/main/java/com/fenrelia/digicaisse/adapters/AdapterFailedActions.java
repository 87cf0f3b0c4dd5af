/*
 * Lists failed actions newest first, showing each one's error title and message. The add, remove
 * and clear methods notify the list and post ActionFailedAdapterChanged on the Bus when the list
 * changes between empty and non-empty. The event carries false when the first item arrives and
 * true when the list becomes empty.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.Action;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.MrepEvents;
import com.fenrelia.digicaisse.R;

import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AdapterFailedActions extends BaseAdapter {

	@SystemService
	protected LayoutInflater inflater;

	/**
	 * New actions are inserted at index 0, so position 0 is always the newest.
	 */
	private final List<Action> actions = new LinkedList<Action>();

	public void add(Action action) {
		actions.add(0, action);
		notifyDataSetChanged();

		// A size of 1 right after add means the list was empty, so the event is posted only on
		// that transition.
		if (actions.size() == 1) {
			Bus.post(new MrepEvents.ActionFailedAdapterChanged(false));
		}
	}

	/**
	 * An out-of-range position throws from the list before anything is notified.
	 */
	public Action remove(int position) {
		Action action = actions.remove(position);
		notifyDataSetChanged();

		if (actions.isEmpty()) {
			Bus.post(new MrepEvents.ActionFailedAdapterChanged(true));
		}

		return action;
	}

	public void clear() {
		actions.clear();
		notifyDataSetChanged();

		// Posts true on every call, even when the list was already empty.
		Bus.post(new MrepEvents.ActionFailedAdapterChanged(true));
	}

	@Override
	public int getCount() {
		return actions.size();
	}

	@Override
	public Action getItem(int position) {
		return actions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.adapter_action_failed, parent, false);

			holder = new ViewHolder(rowView);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		Action action = getItem(position);
		holder.update(action);

		return rowView;
	}

	private static class ViewHolder {
		private final TextView txtErrorTitle;
		private final TextView txtErrorMessage;

		public ViewHolder(View view) {
			txtErrorTitle = (TextView) view.findViewById(R.id.txtErrorTitle);
			txtErrorMessage = (TextView) view.findViewById(R.id.txtErrorMessage);
		}

		public void update(Action action) {
			txtErrorTitle.setText(action.errorTitle);
			txtErrorMessage.setText(action.errorMessage);
		}
	}
}
