/*
 * A custom bar view with three slots, left, middle and right, inflated from a layout, whose
 * contents are swapped through events received on the Bus. Other code posts one of the Events
 * classes carrying the view for a slot, and the matching onEvent moves that view into the slot,
 * replacing what was there. The bar registers with the Bus at priority -10 while attached and
 * unregisters on detach.
 */
package com.fenrelia.mreplibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Actionbar extends FrameLayout {

    /**
     * Slot containers looked up once in the constructor; setView keeps at most one child in each.
     */
    private ViewGroup left;
    private ViewGroup middle;
    private ViewGroup right;

    /**
     * Event payloads for the Bus; a null view (EMPTY) clears its slot.
     */
    public static abstract class Events {
        public static class SetLeft {
            public View leftView;

            public SetLeft(View leftView) {
                this.leftView = leftView;
            }
        }

        public static class SetMiddle {
            public View middleView;

            public SetMiddle(View middleView) {
                this.middleView = middleView;
            }
        }

        public static class SetRight {
            public View rightView;

            public SetRight(View rightView) {
                this.rightView = rightView;
            }
        }

        /**
         * Sets all three slots in one event, applied left, then middle, then right.
         */
        public static class SetAll {
            public View leftView;
            public View middleView;
            public View rightView;

            public SetAll(View leftView, View middleView, View rightView) {
                this.leftView = leftView;
                this.middleView = middleView;
                this.rightView = rightView;
            }
        }
    }

    public Actionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this frame layout itself, so the left, middle and right ids must exist in
        // R.layout.actionbar or the lookups below return null.
        inflate(context, R.layout.actionbar, this);

        left = (ViewGroup) findViewById(R.id.left);
        middle = (ViewGroup) findViewById(R.id.middle);
        right = (ViewGroup) findViewById(R.id.right);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Registered once inflation finishes, and again on each attach after a detach
        // unregistered it.
        Bus.register(this, -10);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Bus.register(this, -10);
    }

    @Override
    protected void onDetachedFromWindow() {
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Named null to pass in events when a slot should be emptied.
     */
    public static final View EMPTY = null;

    /**
     * Any gravity other than CENTER or RIGHT falls to the left slot through the default case.
     */
    private void setView(View view, int gravity) {
        ViewGroup targetView;
        switch (gravity) {
            default:
            case Gravity.LEFT:
                targetView = left;
                break;
            case Gravity.CENTER:
                targetView = middle;
                break;
            case Gravity.RIGHT:
                targetView = right;
                break;
        }

        // Removes only index 0, which is enough since each slot is given one child at a time.
        if (targetView.getChildCount() != 0) {
            targetView.removeViewAt(0);
        }

        if (view != null) {
            // ViewGroup.addView throws IllegalStateException for a view that already has a parent,
            // so the view is detached from its old container first.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            targetView.addView(view);
        }
    }

    /**
     * Each handler forwards its view to setView with the gravity of its slot.
     */
    public void onEvent(Events.SetLeft event) {
        if (left != event.leftView) {
            setView(event.leftView, Gravity.LEFT);
        }
    }

    public void onEvent(Events.SetMiddle event) {
        if (middle != event.middleView) {
            setView(event.middleView, Gravity.CENTER);
        }
    }

    public void onEvent(Events.SetRight event) {
        if (right != event.rightView) {
            setView(event.rightView, Gravity.RIGHT);
        }
    }

    public void onEvent(Events.SetAll event) {
        if (left != event.leftView) {
            setView(event.leftView, Gravity.LEFT);
        }
        if (middle != event.middleView) {
            setView(event.middleView, Gravity.CENTER);
        }
        if (right != event.rightView) {
            setView(event.rightView, Gravity.RIGHT);
        }
    }
}
