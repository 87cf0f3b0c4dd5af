package com.fenrelia.digicaisse;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.view.View;

/**
 * Base of the screens: while a transition animator of Fragments runs, the fragment's view is drawn
 * on a hardware layer, then goes back to normal drawing.
 */
public class HardwareAcceleratedFragment extends Fragment {
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        final View view = getView();
        if (nextAnim == 0 || view == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        return animator;
    }
}
