/*
 * Lets the user name a section and pick card items for it. init consumes a sticky ItemsSelected
 * event to prefill the section name and starts an async query of categories sorted by position.
 * validate refuses an empty name with an error popup. Otherwise it gathers the String tags of
 * selected views in each row's grid and posts a new ItemsSelected with the name and those tags.
 * The Realm opened in onCreate is closed in onDestroy.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.realm.CardCategory;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_items_picker)
public class FragmentCardItemsPicker extends Fragment {

	@ViewById
	protected LinearLayout list;

	@ViewById
	protected TextView title;

	@ViewById
	protected ClearableEditText2 editSectionName;

	private Realm realm;

	public FragmentCardItemsPicker() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		realm = Realm.getDefaultInstance();
	}

	@Override
	public void onDestroy() {
		realm.close();
		super.onDestroy();
	}

	@AfterViews
	protected void init() {
		ItemsSelected itemsSelected = Bus.removeSticky(ItemsSelected.class);
		// A sticky ItemsSelected must have been posted before the views are built, because its
		// sectionName is read without a null check.
		editSectionName.setText(itemsSelected.sectionName);

		realm.where(CardCategory.class).findAllSortedAsync("position");
	}

	@Click(R.id.btnValidate)
	protected void validate() {
		// When the name check fails, nothing is posted and the popup explains why.
		if (!editSectionName.checkIsFilled()) {
			Popup.dialog("Erreur", "Merci de renseigner un nom de section");
		}
		else {
			List<String> selectedItems = new ArrayList<>();

			// Each child of list must contain a GridLayout with id grid whose children carry
			// String tags, or the casts below fail.
			for (int i = 0; i < list.getChildCount(); i++) {
				GridLayout grid = (GridLayout) list.getChildAt(i).findViewById(R.id.grid);
				for (int j = 0; j < grid.getChildCount(); j++) {
					View itemView = grid.getChildAt(j);
					if (itemView.isSelected()) {
						selectedItems.add((String) itemView.getTag());
					}
				}
			}

			String sectionName = editSectionName.getText();
			Bus.post(new ItemsSelected(sectionName, selectedItems));
		}
	}

	@Click(R.id.btnCancel)
	protected void cancel() {
	}

	/**
	 * Same toggle as in the ingredients picker: the selected flag drives validate, and the text
	 * colour mirrors it.
	 */
	private final View.OnClickListener onItemClick = choiceView -> {
		if (choiceView.isSelected()) {
			choiceView.setSelected(false);
			TextView txtTitle = (TextView) choiceView.findViewById(R.id.txtTitle);
			txtTitle.setTextColor(Colors.BLUE);
		} else {
			choiceView.setSelected(true);
			TextView txtTitle = (TextView) choiceView.findViewById(R.id.txtTitle);
			txtTitle.setTextColor(Color.WHITE);
		}
    };

	private final CompoundButton.OnCheckedChangeListener toggleAll = (cbToggleAll, isChecked) -> {
		// The row containing the grid is two parents above the checkbox.
		ViewGroup parent = (ViewGroup) cbToggleAll.getParent().getParent();
		GridLayout grid = (GridLayout) parent.findViewById(R.id.grid);

		// The label reads "Aucun" while checked and "Tous" while unchecked.
		if (isChecked) {
			cbToggleAll.setText("Aucun");
		} else {
			cbToggleAll.setText("Tous");
		}
    };

	/**
	 * Serves as both input, supplying the section name to prefill, and output, carrying the name
	 * and the selected item tags.
	 */
	public static class ItemsSelected {
		public final String sectionName;
		public final List<String> selectedItems;
		public ItemsSelected(String sectionName, List<String> selectedItems) {
			this.sectionName = sectionName;
			this.selectedItems = selectedItems;
		}
	}
}
