/*
 * Shows a coloured status bar with a message in one of three modes: information, loading (progress
 * indicator) or warning (warning sign). The public show methods and hide post their work to the
 * main looper, so they can be called from any thread, and the posted code runs in call order. Each
 * show applies colour, mode and message, then either appears at once or slides up. The flags
 * isShowing, isShown and isHiding, kept by the slide animations and their listeners, stop a slide
 * from restarting while one is running. The posted code uses the views from onCreateView, so it
 * must run after that.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class FragmentStatusbar extends Fragment {

    /**
     * Mode codes stored in currentMode; the fields start at zero, which equals MODE_INFORMATION.
     */
    private static final int MODE_INFORMATION = 0;
    private static final int MODE_LOADING = 1;
    private static final int MODE_WARNING = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    //The view of this Fragment
    private View fragmentView;
    private TextView txtMessage;
    private View warningSign;
    private View progressBar;
    private View llPostSigns;

    /**
     * The last applied message, colour and mode, compared by the show methods so a view is only
     * updated when the value changes.
     */
    private String currentMessage;
    private int currentColor;
    private int currentMode;
    /**
     * isShowing is true while the slide-in runs, isShown from the start of the slide-in until a
     * hide begins, and isHiding while the slide-out runs.
     */
    private boolean isShowing;
    private boolean isShown;
    private boolean isHiding;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public FragmentStatusbar() {
    }

    /**
     * Creates the view of this fragment; a click on it hides the status bar
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Render this Fragment using the relevant layout
        fragmentView = inflater.inflate(R.layout.fragment_statusbar, container, false);
        // Starts non-clickable; only showWarning turns clicks on, so tapping hides only a warning.
        fragmentView.setClickable(false);
        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        txtMessage = (TextView)fragmentView.findViewById(R.id.txtMessage);
        warningSign = fragmentView.findViewById(R.id.imgWarning);
        progressBar = fragmentView.findViewById(R.id.progressBar);
        llPostSigns = fragmentView.findViewById(R.id.llPostSigns);
        return fragmentView;
    }

    private void changeColor(int color) {
        fragmentView.setBackgroundColor(color);
        currentColor = color;
    }

    private void changeMessage(String message) {
        txtMessage.setText(message);
        currentMessage = message;
    }

    /**
     * Information hides the whole llPostSigns container; loading and warning show it with just one
     * of its two indicators visible.
     */
    private void changeMode(int mode) {
        if(mode == MODE_INFORMATION) {
            llPostSigns.setVisibility(View.GONE);
        } else if(mode == MODE_LOADING) {
            warningSign.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            llPostSigns.setVisibility(View.VISIBLE);
        } else if(mode == MODE_WARNING) {
            progressBar.setVisibility(View.GONE);
            warningSign.setVisibility(View.VISIBLE);
            llPostSigns.setVisibility(View.VISIBLE);
        }
        currentMode = mode;
    }

    /**
     * Green bar with no indicator; now=true shows it at once, false slides it up. Clicks and focus
     * are turned off.
     */
    public void showInformation(final String message, final boolean now) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(currentColor != Colors.GREEN)
                    changeColor(Colors.GREEN);
                if(currentMode != MODE_INFORMATION)
                    changeMode(MODE_INFORMATION);
                fragmentView.setClickable(false);
                fragmentView.setFocusable(false);
                fragmentView.setFocusableInTouchMode(false);
                // Compares references, not text, so only the same String object skips the update.
                if(currentMessage != message)
                    changeMessage(message);
                if(now)
                    show();
                else
                    slideUp();
            }
        });

    }

    /**
     * Same as showInformation, but the progress indicator is shown.
     */
    public void showLoading(final String message, final boolean now) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(currentColor != Colors.GREEN)
                    changeColor(Colors.GREEN); //VERT
                if(currentMode != MODE_LOADING)
                    changeMode(MODE_LOADING);
                fragmentView.setClickable(false);
                fragmentView.setFocusable(false);
                fragmentView.setFocusableInTouchMode(false);
                if(currentMessage != message)
                    changeMessage(message);
                if(now)
                    show();
                else
                    slideUp();
            }
        });
    }

    /**
     * Orange bar with the warning sign; it is made clickable and focusable so a tap runs hide.
     */
    public void showWarning(final String message, final boolean now) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(currentColor != Colors.ORANGE)
                    changeColor(Colors.ORANGE);
                if(currentMode != MODE_WARNING)
                    changeMode(MODE_WARNING);
                if(currentMessage != message)
                    changeMessage(message);
                fragmentView.setClickable(true);
                fragmentView.setFocusable(true);
                fragmentView.setFocusableInTouchMode(true);
                if(now)
                    show();
                else
                    slideUp();
            }
        });
    }

    /**
     * Shows the bar at once and stops any running slide. It does nothing when isShown is already
     * true, including partway through a slide-in.
     */
    private void show() {
        if(!isShown) {
            fragmentView.clearAnimation();
            fragmentView.setVisibility(View.VISIBLE);
            isShown = true;
            isShowing = false;
            isHiding = false;
        }
    }

    /**
     * Starts a slide-in only when the bar is neither shown nor sliding in. A running slide-out has
     * already cleared isShown, so this replaces it and resets isHiding.
     */
    private void slideUp() {
        if(!isShown && !isShowing) {
            isHiding = false;
            isShowing = true;
            isShown = false;
            Animation slideInFromBottomAnimation = newSlideInFromBottomAnimation();
            fragmentView.clearAnimation();
            fragmentView.startAnimation(slideInFromBottomAnimation);
        }
    }

    /**
     * Offline notice: a warning that slides up and can be dismissed by a tap.
     */
    public void showOffline() {
        showWarning("Pas de connexion à Internet.", false);
    }

    public void hide() {
        // The slide-out starts only if the bar is visible or sliding in and isn't already hiding.
        // Clickability is reset in every case.
        // The whole body is posted to the main thread, so it runs after any show posted before it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(isShown || isShowing) {
                    if(!isHiding) {
                        isHiding = true;
                        isShowing = false;
                        isShown = false;
                        final Animation slideOutToBottomAnimation = newSlideOutToBottomAnimation();
                        fragmentView.clearAnimation();
                        fragmentView.startAnimation(slideOutToBottomAnimation);
                    }
                }
                fragmentView.setClickable(false);
                fragmentView.setFocusable(false);
                fragmentView.setFocusableInTouchMode(false);
            }
        });
    }

    /**
     * Moves the bar from one full own height below its place back to its place over 700 ms; a 48
     * px bar starts 48 px lower.
     */
    private Animation newSlideInFromBottomAnimation() {
        Animation slideInFromBottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.f);
        slideInFromBottomAnimation.setDuration(700);
        // Keeps the end position after the animation finishes, so the bar stays in place.
        slideInFromBottomAnimation.setFillAfter(true);
        slideInFromBottomAnimation.setAnimationListener(showOnStart);
        return slideInFromBottomAnimation;
    }

    /**
     * The reverse movement: from its place to one own height below, over 700 ms.
     */
    private Animation newSlideOutToBottomAnimation() {
        Animation slideOutToBottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutToBottomAnimation.setDuration(700);
        // Keeps the bar shifted down after the slide-out ends, until a new animation starts.
        slideOutToBottomAnimation.setFillAfter(true);
        slideOutToBottomAnimation.setAnimationListener(hideOnEnd);
        return slideOutToBottomAnimation;
    }

    /**
     * Makes the view visible and marks it shown as soon as the slide-in starts, so a hide during
     * the slide still applies; isShowing is cleared only when it ends.
     */
    private final Animation.AnimationListener showOnStart = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            fragmentView.setVisibility(View.VISIBLE);
            FragmentStatusbar.this.isShown = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            FragmentStatusbar.this.isShowing = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Turns the view INVISIBLE only after the slide-out ends and then clears isShown and isHiding,
     * so a later slide-in can start.
     */
    private final Animation.AnimationListener hideOnEnd = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            fragmentView.setVisibility(View.INVISIBLE);
            FragmentStatusbar.this.isShown = false;
            isHiding = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    };
}
