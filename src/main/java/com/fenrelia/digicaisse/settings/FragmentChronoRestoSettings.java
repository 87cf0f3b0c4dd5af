/*
 * Mirrors a display checkbox and three login/password pairs to shared preferences. init copies the
 * stored values into the views once they are bound. onStop trims the text fields and writes all
 * seven values back, so closing the fragment commits whatever was edited.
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

@EFragment(R.layout.fragment_chrono_resto_settings)
public class FragmentChronoRestoSettings extends Fragment {
	@ViewById protected CheckBox cbDisplayChronoResto;
	@ViewById protected EditText editLogin, editPassword;
	@ViewById protected EditText editLogin2, editPassword2;
	@ViewById protected EditText editLogin3, editPassword3;

	/**
	 * Injected generated preference accessor; each getter names one stored key read in init and
	 * written in onStop.
	 */
	@Pref
	public Settings_ prefs;
	
	/**
	 * Runs after view binding, so all seven views are non-null by the time they are filled.
	 */
	@AfterViews
	protected void init() {
		cbDisplayChronoResto.setChecked(prefs.displayChronoResto().get());
		editLogin.setText(prefs.chronoRestoLogin().get());
		editPassword.setText(prefs.chronoRestoPassword().get());
		editLogin2.setText(prefs.chronoRestoLogin2().get());
		editPassword2.setText(prefs.chronoRestoPassword2().get());
		editLogin3.setText(prefs.chronoRestoLogin3().get());
		editPassword3.setText(prefs.chronoRestoPassword3().get());
	}
	
	@Override
	public void onStop() {
		boolean displayChronoResto = cbDisplayChronoResto.isChecked();
		prefs.displayChronoResto().put(displayChronoResto);	
		
		// Text is trimmed before saving, so "  abc " becomes "abc" and a field of spaces becomes
		// an empty string.
		String chronoRestoLogin = editLogin.getText().toString().trim();
		prefs.chronoRestoLogin().put(chronoRestoLogin);
		
		String chronoRestoPassword = editPassword.getText().toString().trim();
		prefs.chronoRestoPassword().put(chronoRestoPassword);	

		String chronoRestoLogin2 = editLogin2.getText().toString().trim();
		prefs.chronoRestoLogin2().put(chronoRestoLogin2);
		
		String chronoRestoPassword2 = editPassword2.getText().toString().trim();
		prefs.chronoRestoPassword2().put(chronoRestoPassword2);	
		
		String chronoRestoLogin3 = editLogin3.getText().toString().trim();
		prefs.chronoRestoLogin3().put(chronoRestoLogin3);
		
		String chronoRestoPassword3 = editPassword3.getText().toString().trim();
		prefs.chronoRestoPassword3().put(chronoRestoPassword3);	

		// The superclass is called last, after all preferences are written.
		super.onStop();
	}
}
