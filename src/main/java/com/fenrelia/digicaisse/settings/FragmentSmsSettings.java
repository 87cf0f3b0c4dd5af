/*
 * Edits the SMS token preference. The text field is filled from prefs when the views bind and
 * saved back when the fragment stops.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.widget.EditText;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_sms_settings)
public class FragmentSmsSettings extends Fragment {
    @Pref
    public Settings_ prefs;

    @ViewById
    protected EditText editSmsToken;


    @AfterViews
    protected void init() {
        editSmsToken.setText(prefs.smsToken().get());
    }

    @Override
    public void onStop() {
        // Trimmed before saving, so stray spaces around a pasted token are not stored.
        String value = editSmsToken.getText().toString().trim();
        prefs.smsToken().put(value);

        super.onStop();
    }

}
