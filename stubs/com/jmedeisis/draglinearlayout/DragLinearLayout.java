// Stand-in for DragLinearLayout (com.jmedeisis:draglinearlayout), which no registry serves: only
// the members this project calls. A vertical LinearLayout whose draggable children can be moved
// up and down by their handle; there is no drag animation, the child simply changes place when
// the finger enters another child.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class DragLinearLayout extends LinearLayout {

    private final int touchSlop;
    private View draggedChild;
    private float downY;
    private boolean dragging;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A touch that starts on the handle and moves past the touch slop drags the child.
     *
     * @throws IllegalArgumentException when child is not a child of this layout
     */
    public void setViewDraggable(final View child, View dragHandle) {
        if (child == null || dragHandle == null) {
            throw new IllegalArgumentException("Draggable children and their drag handles must not be null.");
        }
        if (indexOfChild(child) < 0) {
            throw new IllegalArgumentException(child + " is not a child, cannot make draggable.");
        }
        dragHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && indexOfChild(child) >= 0) {
                draggedChild = child;
            }
            return false;
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handle's listener runs after this, so a drag is not known yet.
                draggedChild = null;
                dragging = false;
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (draggedChild != null && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedChild = null;
                dragging = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedChild == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when nothing under the handle took the touch: keep it for the drag.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Child positions are stale until the layout that follows a move has run.
                if (dragging && !isLayoutRequested()) {
                    moveDraggedChildTo(event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedChild = null;
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Puts the dragged child at the index of the child under y, if another.
     */
    private void moveDraggedChildTo(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != draggedChild && y >= child.getTop() && y < child.getBottom()) {
                removeView(draggedChild);
                addView(draggedChild, i);
                return;
            }
        }
    }
}
