/*
 * Empty fragment that only inflates the fragment_create_restaurant layout through
 * AndroidAnnotations.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_create_restaurant)
public class FragmentCreateRestaurant extends Fragment {
}
