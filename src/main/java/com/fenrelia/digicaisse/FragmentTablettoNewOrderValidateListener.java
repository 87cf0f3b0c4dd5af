/*
 * Click handler that asks the fragment for its current step with getStep() and, for that stage,
 * reads text from a view found in the parentView it was given. It then checks that the text is a
 * non-empty, non-zero number.
 */
package com.fenrelia.digicaisse;

import android.view.View;
import android.widget.EditText;

class FragmentTablettoNewOrderValidateListener implements View.OnClickListener {

    final FragmentTablettoNewOrder fragment;
    final View view;

    FragmentTablettoNewOrderValidateListener(FragmentTablettoNewOrder parent, View parentView) {
        fragment = parent;
        view = parentView;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getStep() == FragmentTablettoNewOrder.STEP_1) {
            String locationStr = ((EditText) view.findViewById(R.id.ll_info2)).getText().toString();
            // Checking for emptiness first keeps parseInt from receiving "", which would throw
            // NumberFormatException.
            if (!locationStr.isEmpty() && Integer.parseInt(locationStr) != 0) {
            }
        } else {
            ((EditText) view.findViewById(R.id.ll_info2)).getText().toString();
            String cutlery = ((EditText) view.findViewById(R.id.grid_keypad)).getText().toString();
            if (!cutlery.isEmpty() && Integer.parseInt(cutlery) != 0) {
            }
        }
    }
}
