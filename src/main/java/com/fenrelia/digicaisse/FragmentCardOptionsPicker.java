/*
 * Lets the user pick several card options from a three-column grid sorted by position, and returns
 * the choice over the bus. Callers pass the current selection as a sticky OptionsSelected event
 * before the fragment's views are built. Validate posts a plain, non-sticky OptionsSelected that
 * carries the options marked selected in the grid. One event type serves both directions.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenrelia.digicaisse.adapters.AdapterCardOptions;
import com.fenrelia.digicaisse.realm.CardOption;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_options_picker)
public class FragmentCardOptionsPicker extends Fragment  {
	@ViewById protected TextView title;
	@ViewById protected RecyclerView gridOptions;

	private Realm realm;

	/**
	 * Carries a list of options both ways: as the sticky preselection going in and as the result
	 * coming out.
	 */
	public static class OptionsSelected {
		public final List<CardOption> selectedOptions;
		public OptionsSelected(List<CardOption> selectedOptions) {
			this.selectedOptions = selectedOptions;
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		realm = Realm.getDefaultInstance();
	}

	@Override public void onDestroy() {
		realm.close();
		super.onDestroy();
	}

	@AfterViews protected void init() {
		// A sticky OptionsSelected posted before opening gives the preselected options. Removing it
		// means the next open starts with none unless a fresh one is posted.
		final OptionsSelected params = Bus.removeSticky(OptionsSelected.class);

		RealmResults<CardOption> options = realm.where(CardOption.class).findAllSorted("position");

		// With no sticky event, the grid starts with nothing preselected. The adapter gets no
		// click listener here, unlike in the editing grid.
		List<CardOption> preselected = params != null ? params.selectedOptions : new ArrayList<CardOption>();
		AdapterCardOptions adapterOptions = new AdapterCardOptions(options, preselected, null);
		gridOptions.setAdapter(adapterOptions);
		gridOptions.setLayoutManager(new GridLayoutManager(getActivity(), 3));
	}

	/**
	 * Only the currently attached child views are checked. Each selected view's tag is read as the
	 * CardOption it shows, and the list keeps the grid's child order.
	 */
	@Click(R.id.btnValidate) protected void validate() {
		List<CardOption> selectedOptions = new ArrayList<>();
		for (int i = 0 ; i < gridOptions.getChildCount() ; i++) {
			View optionView = gridOptions.getChildAt(i);
			if (optionView.isSelected()) {
				CardOption option = (CardOption) optionView.getTag();
				selectedOptions.add(option);
			}
		}

		Bus.post(new OptionsSelected(selectedOptions));
	}

	@Click(R.id.btnCancel) protected void cancel() {
	}
}
