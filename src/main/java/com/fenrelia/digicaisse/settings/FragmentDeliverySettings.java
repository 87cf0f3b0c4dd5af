/*
 * Shows the fragment_delivery_settings layout as a fragment and adds no behaviour of its own.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;

import com.fenrelia.digicaisse.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_delivery_settings)
public class FragmentDeliverySettings extends Fragment {
}
