/*
 * Binds the fragment_card_item layout and inherits everything else from
 * HardwareAcceleratedFragment.
 */
package com.fenrelia.digicaisse;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_card_item)
public class FragmentCardItem extends HardwareAcceleratedFragment {

	public FragmentCardItem() {
	}
}
