package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Settings screen: the labels of settings are listed in the master pane, and tapping one loads the
 * fragment named at the same index of fragments in the detail pane. Subclasses fill both arrays in
 * onCreate, after calling super. An entry of fragments is the full class name of the fragment
 * (for an AndroidAnnotations fragment, its generated "_" class); an empty entry loads nothing, for
 * labels the subclass handles itself.
 */
public class SettingsFragment extends MasterDetailFragment {

    /**
     * Tag of the list of settings in the SelectedItemEvent.
     */
    public static final String LIST_TAG = "Settings";

    protected String[] settings, fragments;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded here rather than in onCreate, because subclasses set the arrays after super.onCreate.
        if (settings != null) {
            loadListInMaster(LIST_TAG, settings, "Aucun paramètre");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    public void onEvent(SimpleListFragment.SelectedItemEvent event) {
        if (!LIST_TAG.equals(event.tag) || settings == null || fragments == null) {
            return;
        }

        for (int i = 0; i < settings.length && i < fragments.length; i++) {
            if (settings[i].equals(event.item)) {
                String fragmentName = fragments[i];
                if (fragmentName != null && !fragmentName.isEmpty()) {
                    try {
                        loadFragmentInDetail(Fragment.instantiate(getActivity(), fragmentName));
                    } catch (Fragment.InstantiationException e) {
                        // A wrong name in the array leaves the detail pane as it was.
                        Log.msg("Unknown settings fragment", fragmentName);
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }
}
