/*
 * Builds a picker that lists every card option in position order, each with its choices sorted by
 * name in a four-column grid. Choices found in a sticky IngredientsSelected event are shown as
 * preselected. Tapping a choice flips its selected state and text colour. validate walks the same
 * view tree and reads the option and choice ids stored as view tags, so inflate and validate rely
 * on the same tag layout. The Realm opened in onCreate is closed in onDestroy, so the query in
 * inflate runs while it is open.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.realm.CardOption;
import com.fenrelia.digicaisse.realm.CardOptionChoice;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_ingredients_picker)
public class FragmentCardIngredientsPicker extends Fragment {

	@ViewById
	protected LinearLayout list;

	@ViewById
	protected TextView title;

	@SystemService
	protected LayoutInflater inflater;

	private Application app;
	private int padding;
	private Realm realm;
	/**
	 * Pixel width of one choice cell; 0 means it has not been computed yet.
	 */
	private int choiceViewSize;

	public FragmentCardIngredientsPicker() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be this package's Application type, or the cast throws
		// ClassCastException.
		app = (Application) getActivity();
		padding = Utils.dpToPx(app, 3.0F);
		realm = Realm.getDefaultInstance();
	}

	@Override
	public void onDestroy() {
		realm.close();
		super.onDestroy();
	}

	@AfterViews
	protected void inflate() {
		// The sticky event is taken off the Bus, so it seeds only this build; a null result means
		// nothing is preselected.
		IngredientsSelected event = Bus.removeSticky(IngredientsSelected.class);
		final Map<Long, List<Long>> selectedIngredients = event == null ? null : event.selectedIngredients;

		RealmResults<CardOption> options = realm.where(CardOption.class).findAllSorted("position");
		for (CardOption option : options) {
			View optionView = inflater.inflate(R.layout.row_picker, list, false);
			// validate casts this tag back to Long to key the result map.
			optionView.setTag(option.realmGet$id());

			TextView title = (TextView) optionView.findViewById(R.id.title);
			title.setText(option.realmGet$name());

			GridLayout grid = (GridLayout) optionView.findViewById(R.id.grid);
			grid.setColumnCount(4);
			// Every grid has four columns, so the width is computed once. For example, if dpToPx
			// gives 1000 and padding is 6, each cell is 1000 / 4 - 18 = 232 px.
			if (choiceViewSize == 0) {
				choiceViewSize = Utils.dpToPx(app, 500.0F) / grid.getColumnCount() - padding * 3;
			}

			CheckBox cbToggleAll = (CheckBox) optionView.findViewById(R.id.cbToggleAll);
			cbToggleAll.setOnCheckedChangeListener(toggleAll);
			// Look up the system holo dark checkbox drawable by name
			int _id = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
			cbToggleAll.setButtonDrawable(_id);

			// The choices are sorted in a separate list rather than in the option's own choice
			// list.
			List<CardOptionChoice> choices = new ArrayList<>();
			choices.addAll(option.realmGet$choices());
			Collections.sort(choices, (c1, c2) -> c1.realmGet$name().compareTo(c2.realmGet$name()));

			// Null when there is no event or the option had no selected choices, because validate
			// leaves such options out.
			List<Long> preselectedChoices = selectedIngredients == null ? null : selectedIngredients.get(option.realmGet$id());

			for (CardOptionChoice choice : choices) {
				View choiceView = inflater.inflate(R.layout.option_choice, grid, false);
				choiceView.setTag(choice.realmGet$id());
				choiceView.setOnClickListener(onChoiceClick);

				TextView txtTitle = (TextView) choiceView.findViewById(R.id.txtTitle);
				txtTitle.setText(choice.realmGet$name());
				// The selected state set here is what validate later reads; white text marks it
				// visibly.
				if (preselectedChoices != null && preselectedChoices.contains(choice.realmGet$id())) {
					choiceView.setSelected(true);
					txtTitle.setTextColor(Color.WHITE);
				}

				// Fixed width with right and bottom margins keeps the four cells evenly spaced.
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.width = choiceViewSize;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.rightMargin = padding;
				params.bottomMargin = padding;
				choiceView.setLayoutParams(params);

				grid.addView(choiceView);
			}

			list.addView(optionView);
		}
	}

	@Click(R.id.btnValidate)
	protected void validate() {
		// LinkedHashMap keeps the options in display order, which is position order.
		Map<Long, List<Long>> selectedIngredients = new LinkedHashMap<>();

		for (int i = 0; i < list.getChildCount(); i++) {
			View optionView = list.getChildAt(i);
			long idOption = (Long) optionView.getTag();
			List<Long> optionChoices = new ArrayList<>();

			GridLayout grid = (GridLayout) optionView.findViewById(R.id.grid);
			for (int j = 0; j < grid.getChildCount(); j++) {
				View optionChoiceView = grid.getChildAt(j);
				if (optionChoiceView.isSelected()) {
					optionChoices.add((Long) optionChoiceView.getTag());
				}
			}

			// Options with no selected choice are omitted, so every posted list has at least one
			// id; the map may still be empty.
			if (!optionChoices.isEmpty()) {
				selectedIngredients.put(idOption, optionChoices);
			}
		}

		Bus.post(new IngredientsSelected(selectedIngredients));
	}

	@Click(R.id.btnCancel)
	protected void cancel() {
	}

	/**
	 * Selection is stored in the view's selected flag, which validate reads; the text is white
	 * when selected and Colors.BLUE otherwise.
	 */
	private final View.OnClickListener onChoiceClick = choiceView -> {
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
		// Goes two parents up from the checkbox to reach the row that holds its grid.
		ViewGroup parent = (ViewGroup) cbToggleAll.getParent().getParent();
		GridLayout grid = (GridLayout) parent.findViewById(R.id.grid);

		if (isChecked) {
			cbToggleAll.setText("Aucun");
		} else {
			cbToggleAll.setText("Tous");
		}
    };

	/**
	 * Payload passed both ways: option id to the ids of its selected choices.
	 */
	public static class IngredientsSelected {
		public final Map<Long, List<Long>> selectedIngredients;
		public IngredientsSelected(Map<Long, List<Long>> selectedIngredients) {
			this.selectedIngredients = selectedIngredients;
		}
	}
}
