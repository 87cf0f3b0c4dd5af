/*
 * Edits the vfd message and port preferences. Both fields are filled from prefs when the views
 * bind, and onStop saves them trimmed and reopens the app's vfd on the saved port.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.widget.EditText;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_vfd_settings)
public class FragmentVfdSettings extends Fragment {

    @Pref
    public Settings_ prefs;

    @ViewById
    protected EditText editVfdMessage;

    @ViewById
    protected EditText editVfdPort;

    @AfterViews
    protected void init() {
        editVfdMessage.setText(prefs.vfdMessage().get());
        editVfdPort.setText(prefs.vfdPort().get());
    }

    @Override
    public void onStop() {
        String value = editVfdMessage.getText().toString().trim();
        prefs.vfdMessage().put(value);

        value = editVfdPort.getText().toString().trim();
        prefs.vfdPort().put(value);
        Application app = (Application) getActivity();
        // Reads the port back from prefs after the put, so reopen gets the trimmed value; it runs
        // on every stop, even when the port is unchanged.
        app.vfd.reopen(prefs.vfdPort().get());

        super.onStop();
    }

}
