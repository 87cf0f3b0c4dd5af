/*
 * Shows all CardOption records in a four-column grid and turns taps into bus events for the option
 * editor. A tap on a slot bound to the adapter's NEW_OPTION marker posts NewOption, and a tap on
 * any other slot posts LoadOption and remembers it as selectedOption. While the static
 * changePositionMode is set, a tap instead swaps positions between selectedOption and the tapped
 * slot. The mode is shared by all instances and is reset in onCreate.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrelia.digicaisse.adapters.AdapterCardOptions;
import com.fenrelia.digicaisse.realm.CardOption;

import io.realm.Realm;
import io.realm.RealmResults;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_options)
public class FragmentCardOptions extends HardwareAcceleratedFragment {
	@ViewById protected RecyclerView gridOptions;

	public static boolean changePositionMode = false;

	private Realm realm;

	private AdapterCardOptions adapterOptions;
	private CardOption selectedOption;

	private final View.OnClickListener loadOption = (View optionView) -> {
		Log.msg("loadOption click");
		AdapterCardOptions.ViewHolder holder = (AdapterCardOptions.ViewHolder) gridOptions.getChildViewHolder(optionView);

		final int position = holder.getAdapterPosition();
		final CardOption option = holder.getBoundOption();

		if (changePositionMode) {
			// Swap example: the selected option is at 3 and the user taps slot 7, which holds X. X
			// moves to 3 and the selected option moves to 7. If the tapped slot is empty, only the
			// selected option moves.
			final int previousPosition = selectedOption.position;
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					if (option != null) {
						option.position = previousPosition;
					}
					selectedOption.position = position;
				}
			});

			changePositionMode = false;
			// The mode ends after one move, and all 28 slots are redrawn so that both moved
			// entries show their new places.
			adapterOptions.notifyItemRangeChanged(0, 28);
		} else if (option != AdapterCardOptions.NEW_OPTION) {
			selectedOption = option;
			Bus.post(new Events.LoadOption(position, option));
		} else {
			selectedOption = null;
			Bus.post(new Events.NewOption(position));
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		realm = Realm.getDefaultInstance();

		changePositionMode = false;
	}

	@Override public void onDestroy() {
		realm.close();
		super.onDestroy();
	}

	@Override public void onStart() {
		super.onStart();
		Bus.register(this);
	}

	@Override public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	@AfterViews protected void init() {
		RealmResults<CardOption> options = realm.where(CardOption.class).findAll();

		adapterOptions = new AdapterCardOptions(options, null, loadOption);
		gridOptions.setAdapter(adapterOptions);
		gridOptions.setLayoutManager(new GridLayoutManager(getActivity(), 4));
	}

	public void onEvent(Events.EnableChangePosition event) {
		changePositionMode = true;
		// Every slot from 0 to 27 is redrawn, with the selected option's position passed as the
		// change payload.
		adapterOptions.notifyItemRangeChanged(0, 28, selectedOption.position);
	}

	public void onEvent(Events.AdapterNotifyItemChanged event) {
		adapterOptions.notifyItemChanged(event.position);
	}

	/**
	 * Scans the attached child views in order and returns the index of the first one with no
	 * holder or no bound option. It returns -1 when every child has an option.
	 */
	public int getFreePosition() {
		int position = -1;
		for (int i = 0 ; i < gridOptions.getChildCount() ; i++) {
			View optionView = gridOptions.getChildAt(i);
			AdapterCardOptions.ViewHolder holder = (AdapterCardOptions.ViewHolder) gridOptions.getChildViewHolder(optionView);
			if (holder == null || holder.option == null) {
				position = i;
				break;
			}
		}

		return position;
	}

}
