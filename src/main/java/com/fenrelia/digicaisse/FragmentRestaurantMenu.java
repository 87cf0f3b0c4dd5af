/*
 * Empty fragment with no layout or behavior of its own.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;

public class FragmentRestaurantMenu extends Fragment {
}
