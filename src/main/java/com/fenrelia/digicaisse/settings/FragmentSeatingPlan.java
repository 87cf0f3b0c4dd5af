/*
 * Shows the layout bound in @EFragment and adds no behaviour or state of its own.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;

import com.fenrelia.digicaisse.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_print_settings)
public class FragmentSeatingPlan extends Fragment {
}
