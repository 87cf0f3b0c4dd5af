/*
 * A bar with three slots (left, middle, right), inflated from R.layout.actionbar, whose contents
 * change through Bus events instead of direct calls. Each SetLeft, SetMiddle, SetRight or SetAll
 * event reaches an onEvent handler. The handler passes the view to setView, with a gravity that
 * picks the slot. The bar registers on the Bus after inflation and again on every attach, and
 * unregisters on detach.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Actionbar extends FrameLayout{

    /**
     * Putting EMPTY (null) in an event clears that slot without adding a view.
     */
    public static final View EMPTY = null;

    private ViewGroup left;
    private ViewGroup middle;
    private ViewGroup right;

    public Actionbar(final Context context, final AttributeSet attrs){
        super(context, attrs);
        inflate(context, R.layout.actionbar, this);
        left = (ViewGroup)findViewById(R.id.left);
        middle = (ViewGroup)findViewById(R.id.middle);
        right = (ViewGroup)findViewById(R.id.right);

    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // The bar registers once the layout has finished inflating, passing the same -10 argument
        // that the attach path uses.
        Bus.register(this, -10);
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Registered again here, as a detach unregistered it.
        Bus.register(this, -10);
    }

    @Override
    protected void onDetachedFromWindow(){
        Bus.unregister(this);
        super.onDetachedFromWindow();
    }
    private void setView(final View newView, final int gravity){
        ViewGroup area;

        // Any gravity other than CENTER or RIGHT, LEFT included, falls to the left area through
        // the default label.
        switch (gravity) {
            default:
            case Gravity.LEFT:
                area = left;
                break;
            case Gravity.CENTER:
                area = middle;
                break;
            case Gravity.RIGHT:
                area = right;
                break;
        }

        // Each area holds at most one child, so removing index 0 clears the old view before the
        // new one goes in. A null newView leaves the area empty.
        if (area.getChildCount() != 0)
            area.removeViewAt(0);

        if (newView != null){
            // A view that still has a parent cannot be added to another ViewGroup, so it is
            // detached first. This also lets one view move between slots.
            final ViewGroup parent = (ViewGroup)newView.getParent();
            if (parent != null)
                parent.removeView(newView);
            area.addView(newView);

        }
    }

    public static abstract class Events{

        public static class SetLeft{

            public View leftView;

            public SetLeft(final View leftView){
                this.leftView = leftView;
            }
        }

        public static class SetMiddle{

            public View middleView;

            public SetMiddle(final View middleView){
                this.middleView = middleView;
            }
        }

        public static class SetRight{

            public View rightView;

            public SetRight(final View rightView){
                this.rightView = rightView;
            }
        }

        public static class SetAll{

            public View leftView, middleView, rightView;

            /**
             * A null argument clears that slot. The slots are updated one by one, in left, middle,
             * right order.
             */
            public SetAll(final View leftView, final View midleView, final View rightView){
                this.leftView = leftView;
                this.middleView = midleView;
                this.rightView = rightView;
            }
        }

    }

    public void onEvent(final Events.SetLeft event){
        if (left != event.leftView)
            setView(event.leftView,Gravity.LEFT);
    }

    public void onEvent(final Events.SetMiddle event){
        if (middle != event.middleView)
            setView(event.middleView,Gravity.CENTER);
    }

    public void onEvent(final Events.SetRight event){
        if (right != event.rightView)
            setView(event.rightView,Gravity.RIGHT);
    }

    public void onEvent(final Events.SetAll event){
        // Each check compares the area container with the event view, so setView runs for any view
        // except the container itself, including the view already shown.
        if (left != event.leftView)
            setView(event.leftView,Gravity.LEFT);
        if (middle != event.middleView)
            setView(event.middleView,Gravity.CENTER);
        if (right != event.rightView)
            setView(event.rightView,Gravity.RIGHT);
    }

}
