/*
 * Binds the fragment_card_items layout and injects the category and item headers, their two
 * RecyclerView grids and the spinNumRowsCategories spinner. No behaviour is attached in this
 * class.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_items)
public class FragmentCardItems extends Fragment {

	@ViewById
	protected Spinner spinNumRowsCategories;

	@ViewById
	protected View headerCategories;

	@ViewById
	protected RecyclerView gridCategories;

	@ViewById
	protected View headerItems;

	@ViewById
	protected RecyclerView gridItems;

	public FragmentCardItems() {
	}
}
