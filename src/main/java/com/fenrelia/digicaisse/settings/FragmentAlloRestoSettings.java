/*
 * Keeps one checkbox and three login/password pairs in step with shared preferences. init fills
 * the views from the stored values once AndroidAnnotations has bound them. onStop reads the views
 * back and writes every value before the fragment stops, so leaving the screen is what saves the
 * changes.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_allo_resto_settings)
public class FragmentAlloRestoSettings extends Fragment {
	@ViewById protected CheckBox cbDisplayAlloResto;
	@ViewById protected EditText editLogin, editPassword;
	@ViewById protected EditText editLogin2, editPassword2;
	@ViewById protected EditText editLogin3, editPassword3;

	/**
	 * Generated preference accessor, injected before init runs; each get/put pair maps one view to
	 * one stored key.
	 */
	@Pref
	public Settings_ prefs;
	
	@AfterViews
	protected void init() {
		cbDisplayAlloResto.setChecked(prefs.displayAlloResto().get());
		editLogin.setText(prefs.alloRestoLogin().get());
		editPassword.setText(prefs.alloRestoPassword().get());
		editLogin2.setText(prefs.alloRestoLogin2().get());
		editPassword2.setText(prefs.alloRestoPassword2().get());
		editLogin3.setText(prefs.alloRestoLogin3().get());
		editPassword3.setText(prefs.alloRestoPassword3().get());
	}
	
	@Override
	public void onStop() {
		boolean displayAlloResto = cbDisplayAlloResto.isChecked();
		prefs.displayAlloResto().put(displayAlloResto);	
		
		// Surrounding spaces are trimmed before saving, so "  chef  " is stored as "chef" and
		// blank text is stored as an empty string.
		String alloRestoLogin = editLogin.getText().toString().trim();
		prefs.alloRestoLogin().put(alloRestoLogin);
		
		String alloRestoPassword = editPassword.getText().toString().trim();
		prefs.alloRestoPassword().put(alloRestoPassword);	

		String alloRestoLogin2 = editLogin2.getText().toString().trim();
		prefs.alloRestoLogin2().put(alloRestoLogin2);
		
		String alloRestoPassword2 = editPassword2.getText().toString().trim();
		prefs.alloRestoPassword2().put(alloRestoPassword2);	
		
		String alloRestoLogin3 = editLogin3.getText().toString().trim();
		prefs.alloRestoLogin3().put(alloRestoLogin3);
		
		String alloRestoPassword3 = editPassword3.getText().toString().trim();
		prefs.alloRestoPassword3().put(alloRestoPassword3);	

		// The superclass is called only after every value has been written.
		super.onStop();
	}
}
