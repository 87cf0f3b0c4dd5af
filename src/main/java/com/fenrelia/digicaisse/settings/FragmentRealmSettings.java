/*
 * Shows three Realm sync settings taken from shared preferences and writes them back when the
 * fragment stops. init fills the views once they are bound; onStop saves their values and then, if
 * the checkbox is ticked, calls startSync on the RealmApplication.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.widget.CheckBox;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.RealmApplication;
import com.fenrelia.digicaisse.Settings_;
import com.fenrelia.digicaisse.ClearableEditText2;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_realm_settings)
public class FragmentRealmSettings extends Fragment {
    @Pref
    public Settings_ prefs;

    @ViewById
    protected ClearableEditText2 editRealmServerIP;

    @ViewById
    protected ClearableEditText2 editRealmDB;

    @ViewById
    protected CheckBox cbSynchronizedDB;

    @AfterViews
    protected void init() {
        cbSynchronizedDB.setChecked(prefs.synchronizedDB().get());
        editRealmServerIP.setTextWithoutAnimation(prefs.realmServerIP().get());
        editRealmDB.setTextWithoutAnimation(prefs.realmDB().get());
    }

    @Override
    public void onStop() {
        prefs.synchronizedDB().put(cbSynchronizedDB.isChecked());
        prefs.realmServerIP().put(editRealmServerIP.getText());
        prefs.realmDB().put(editRealmDB.getText());
        // The prefs are written before startSync is called; with the box unticked nothing is
        // stopped here, only the flag is saved.
        if (cbSynchronizedDB.isChecked()) {
            ((RealmApplication) getActivity().getApplication()).startSync();
        }
        super.onStop();
    }
}
