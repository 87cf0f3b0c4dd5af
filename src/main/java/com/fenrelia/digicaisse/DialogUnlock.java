/*
 * Asks for the opening petty cash amount through a child keypad fragment. On validation it stores
 * the amount, the unlocking user and the time in preferences, clears the locked flag, posts
 * PettyCashSet and closes. The keypad reports each edit as a Keypad.ValueChanged bus event, which
 * this dialog receives between onStart and onStop and keeps in pettyCash. validate works from that
 * last reported value.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.dialog_unlock)
public class DialogUnlock extends BaseDialogFragment {

	private Application app;
	private FragmentKeypad fragmentKeypad;
	private String pettyCash;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getActivity();
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reuses a keypad already held by the child fragment manager, such as one restored after a
		// configuration change, and adds a new one only when none exists, so keypads are never
		// stacked.
		fragmentKeypad = (FragmentKeypad) getChildFragmentManager().findFragmentById(R.id.fragmentKeypad);
		if (fragmentKeypad == null) {
			fragmentKeypad = (FragmentKeypad) FragmentKeypad.newInstance("Fond de caisse", -1, false, 0L, true);
			getChildFragmentManager().beginTransaction().add(R.id.fragmentKeypad, fragmentKeypad).commit();
		}
	}

	@Override public void onStart() {
		super.onStart();
		Bus.register(this);
		// Prefills the keypad with the stored petty cash amount formatted as a price.
		if (fragmentKeypad != null)
			fragmentKeypad.setText(Price.format(app.prefs.pettyCash().get()));
		else
			fragmentKeypad.setText(Price.format(0L));
	}

	@Override public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	/**
	 * This is the only place pettyCash is assigned, so it holds the keypad's most recent text.
	 */
	public void onEvent(Keypad.ValueChanged event) { pettyCash = event.newValue; }

	@Click(R.id.btnUnlock) protected void validate() {
		if (pettyCash.isEmpty()) Popup.toast("Merci d'entrer un montant.");
		else {
			// The entered text is turned into the long amount that the preference stores.
			long iPettyCash = Price.get(pettyCash);
			app.prefs.pettyCash().put(iPettyCash);
			app.prefs.isLocked().put(false);
			app.prefs.unlockedBy().put(State.currentUserName);
			app.prefs.unlockedAt().put(System.currentTimeMillis());
			Bus.post(new Events.PettyCashSet());
			dismiss();
		}
	}
}
