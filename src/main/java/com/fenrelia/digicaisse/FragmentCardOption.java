/*
 * Edits one card option (its name, min, max and a draggable list of choice rows) and saves it to
 * Realm. Bus events from the options grid drive it: NewOption or LoadOption records the grid slot
 * in position and then clears or fills the form. Save, clone and delete each write inside a
 * transaction, post AdapterNotifyItemChanged so the grid redraws the slot, and hide the wrapper.
 * The list keeps one unrevealed placeholder row at its bottom, which the save loop skips. The
 * Realm opened in onCreate is closed in onDestroy, and the bus registration lasts from onStart to
 * onStop.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewAnimator;

import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.fenrelia.digicaisse.realm.CardOption;
import com.fenrelia.digicaisse.realm.CardOptionChoice;
import com.fenrelia.digicaisse.realm.RealmUtils;

import io.realm.Realm;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_option)
public class FragmentCardOption extends Fragment {
	@ViewById protected View wrapper;
	@ViewById protected View llActions;
	@ViewById protected ClearableEditText2 editName;
	@ViewById protected ClearableEditText2 editMin;
	@ViewById protected ClearableEditText2 editMax;

	@ViewById protected DragLinearLayout llOptionChoices;
	@ViewById protected ScrollView scrollView;

	@SystemService protected LayoutInflater inflater;

	private Realm realm;
	private CardOption option;
	private int position;

	/**
	 * The tapped button sits directly in the row's ViewAnimator, and child 1 holds the editable
	 * fields. A fresh placeholder is then appended, so a spare row is always left at the bottom.
	 * The scroll is posted so that it runs after the new row is laid out.
	 */
	private final View.OnClickListener revealOptionChoice = (button) -> {
		ViewAnimator row = (ViewAnimator) button.getParent();
		row.setDisplayedChild(1);

		addOptionChoice();

		scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
	};

	private final View.OnClickListener deleteOptionChoice = new View.OnClickListener() {
		@Override public void onClick(View btnDelete) {
			// The delete button is two levels below the row. Removing the row only changes the
			// form: the stored choices are rewritten from the rows on the next save.
			View row = (View) btnDelete.getParent().getParent();

			llOptionChoices.removeView(row);
		}
	};

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		realm = Realm.getDefaultInstance();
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
		addOptionChoice();
	}

	/**
	 * Looks up the grid fragment at R.id.cardFragment and returns its first empty slot, or -1 when
	 * none is free.
	 */
	private int getFreePosition() {
		FragmentCardOptions fragmentOptions = (FragmentCardOptions) getFragmentManager().findFragmentById(R.id.cardFragment);
		int position = fragmentOptions.getFreePosition();

		return position;
	}

	/**
	 * Builds new CardOption and CardOptionChoice objects with copied values, so the clone shares
	 * no choice objects with the source. Inside the transaction, option is switched to the clone.
	 * Both the source slot (this.position) and the clone's slot are then redrawn.
	 */
	@Click(R.id.btnClone) protected void cloneOption() {
		int position = getFreePosition();

		if (position == -1) {
			Popup.dialog("Erreur", "Vous avez atteint la limite du nombre d'options. Merci d'en supprimer une pour pouvoir cloner cette option");
		} else {
			realm.executeTransaction((realm) -> {
				CardOption copy = RealmUtils.createObject(realm, CardOption.class);
				copy.name = option.name;
				copy.position = position;
				copy.min = option.min;
				copy.max = option.max;
				for (CardOptionChoice optionChoice : option.choices) {
					CardOptionChoice optionChoiceCopy = RealmUtils.createObject(realm, CardOptionChoice.class);
					optionChoiceCopy.name = optionChoice.name;
					optionChoiceCopy.price = optionChoice.price;

					copy.choices.add(optionChoiceCopy);
				}

				option = copy;
			});

			Bus.post(new Events.AdapterNotifyItemChanged(this.position));
			Bus.post(new Events.AdapterNotifyItemChanged(position));
			hide();
		}
	}

	@Click(R.id.btnChangePosition) protected void changePosition() {
		Bus.post(new Events.EnableChangePosition());

		hide();
	}

	/**
	 * An option that was never saved just closes the form. Realm does not cascade deletes, so the
	 * choices are deleted before the option itself, or they would stay as orphans.
	 */
	@Click(R.id.btnDelete) protected void deleteOption() {
		if (this.option == null) {
			hide();
		} else {
			Popup.dialog("Suppression", "\u00cates-vous s\u00fbr de vouloir supprimer cette option?", "Supprimer", "Annuler", () -> {
				realm.executeTransaction((realm) -> {
					this.option.choices.deleteAllFromRealm();
					this.option.deleteFromRealm();
				});

				Bus.post(new Events.AdapterNotifyItemChanged(this.position));
				this.option = null;
				hide();
			});
		}
	}

	@Click(R.id.btnSave) protected void saveOption() {
		if (editName.checkIsFilled()) {
			// An empty field is stored as 0. Non-numeric text leaves the option unsaved.
			final int min;
			final int max;
			try {
				min = editMin.isEmpty() ? 0 : Integer.parseInt(editMin.getText());
				max = editMax.isEmpty() ? 0 : Integer.parseInt(editMax.getText());
			} catch (NumberFormatException e) {
				return;
			}

			realm.executeTransaction((realm) -> {
				// A null option means the form came from newOption, so a new object is created
				// here. Otherwise the loaded object is overwritten in place.
				boolean isNewOption = this.option == null;
				if (isNewOption) {
					this.option = RealmUtils.createObject(realm, CardOption.class);
				}

				option.name = editName.getText();
				option.position = position;
				option.min = min;
				option.max = max;

				// The old choices are dropped and rebuilt in the on-screen row order, so dragging
				// rows reorders the saved choices.
				option.choices.deleteAllFromRealm();

				// The bound excludes the last child, the placeholder row. For example, two filled
				// rows plus the placeholder give 3 children, so i runs 0 and 1. Rows with an empty
				// name are skipped.
				for (int i = 0 ; i < llOptionChoices.getChildCount() - 1 ; i++) {
					View row = llOptionChoices.getChildAt(i);
					String name = ((ClearableEditText2) row.findViewById(R.id.editName)).getText();
					if (!name.isEmpty()) {
						CardOptionChoice optionChoice = RealmUtils.createObject(realm, CardOptionChoice.class);
						optionChoice.name = name;
						optionChoice.price = Price.get(((ClearableEditText2) row.findViewById(R.id.editPrice)).getText());

						option.choices.add(optionChoice);
					}
				}
			});

			Bus.post(new Events.AdapterNotifyItemChanged(this.position));
			// After option is cleared, the next save without a new load creates a fresh object
			// instead of editing this one.
			this.option = null;

			hide();
		}
	}

	/** add a new empty row to the list of option choices */
	private ViewAnimator addOptionChoice() {
		ViewAnimator row = (ViewAnimator) inflater.inflate(R.layout.row_new_option_choice, llOptionChoices, false);
		((View) row.findViewById(R.id.btnNew)).setOnClickListener(revealOptionChoice);
		((View) row.findViewById(R.id.btnDelete)).setOnClickListener(deleteOptionChoice);

		llOptionChoices.addView(row);
		llOptionChoices.setViewDraggable(row, row.findViewById(R.id.handle));

		return row;
	}

	/**
	 * The form is reset to empty text and a single placeholder row, and llActions is hidden.
	 */
	private void newOption() {
		show();

		this.option = null;

		editName.setText("");
		editMin.setText("");
		editMax.setText("");

		llActions.setVisibility(View.GONE);
		llOptionChoices.removeAllViews();
		addOptionChoice();
	}

	/**
	 * A null option falls back to newOption. Otherwise each stored choice gets a revealed row
	 * filled with its name and formatted price, then a trailing placeholder is added.
	 */
	private void loadOption(CardOption option) {
		show();

		this.option = option;

		if (this.option == null) {
			newOption();
		} else {
			editName.setText(option.name);
			editMin.setText(Integer.toString(option.min));
			editMax.setText(Integer.toString(option.max));

			llOptionChoices.removeAllViews();

			for (int i = 0 ; i < option.choices.size() ; i++) {
				CardOptionChoice optionChoice = option.choices.get(i);

				ViewAnimator row = addOptionChoice();
				row.setDisplayedChild(1);
				((ClearableEditText2) row.findViewById(R.id.editName)).setText(optionChoice.name);
				((ClearableEditText2) row.findViewById(R.id.editPrice)).setText(FragmentCard.formatPrice(optionChoice.price));
			}

			addOptionChoice();

			llActions.setVisibility(View.VISIBLE);
		}
	}

	public void onEvent(Events.NewOption event) {
		// The slot is stored before the form is filled, so a later save or delete targets this
		// grid position.
		this.position = event.position;
		newOption();
	}

	public void onEvent(Events.LoadOption event) {
		Log.msg("event loadoption");
		this.position = event.position;
		loadOption(event.option);
	}

	private void show() {
		wrapper.setVisibility(View.VISIBLE);
	}

	private void hide() {
		wrapper.setVisibility(View.GONE);
	}
}
