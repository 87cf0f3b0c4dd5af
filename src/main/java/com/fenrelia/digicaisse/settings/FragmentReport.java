/*
 * Shows the layout bound in @EFragment and adds no behaviour or state of its own.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;

import com.fenrelia.digicaisse.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_allo_resto_settings)
public class FragmentReport extends Fragment {
}
