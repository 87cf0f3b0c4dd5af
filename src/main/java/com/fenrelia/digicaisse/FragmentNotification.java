/*
 * Shows a blinking message icon whenever a NewOrderEvent reaches the Bus, and hides it when the
 * user taps it. The fragment listens only between onStart and onStop, so events posted while it is
 * stopped are not shown. One AlphaAnimation is built in onCreate and reused for every alert.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class FragmentNotification extends Fragment {
    private View root;
    private ImageView image;
    private AlphaAnimation alphaAnim;

    /**
     * Cancels the animation along with hiding the view, so the endless blink does not keep running
     * on a view that is gone.
     */
    private final View.OnClickListener onHide = view -> {
        root.setVisibility(View.GONE);
        alphaAnim.cancel();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fades from full to 20% opacity over 800 ms and back, with no end, until onHide cancels
        // it.
        alphaAnim = new AlphaAnimation(1.f, 0.2f);
        alphaAnim.setDuration(800);
        alphaAnim.setRepeatCount(AlphaAnimation.INFINITE);
        alphaAnim.setRepeatMode(AlphaAnimation.REVERSE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_notification, container,
                false);
        root = fragmentView.findViewById(R.id.root);
        image = (ImageView) fragmentView.findViewById(R.id.notifImage);

        root.setOnClickListener(onHide);

        return fragmentView;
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

    /**
     * Runs on the main thread, which the view changes need. A second event while the icon is
     * already shown restarts the same shared animation.
     */
    public void onEventMainThread(NewOrderEvent event) {

        root.setVisibility(View.VISIBLE);
        image.setImageResource(R.drawable.message);
        image.startAnimation(alphaAnim);

    }

    public static class NewOrderEvent { }
}
