/*
 * Drives a drawer layout from bus events. The view subscribes only while attached to a window and
 * turns each Action event into opening, closing, toggling, locking or unlocking a drawer by
 * gravity. Action pairs an operation code with a gravity, where ALL stands for every drawer.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class NavigationDrawer extends DrawerLayout {
  public NavigationDrawer(Context context, AttributeSet attributes) {
    super(context, attributes);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    Bus.register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Unregistered before the superclass detaches, so no event reaches the view once it leaves the
    // window.
    Bus.unregister(this);

    super.onDetachedFromWindow();
  }

  public void onEventMainThread(Action event) {
    // An unknown action code matches no case and does nothing.
    switch (event.action) {
      case Action.OPEN:
        openDrawer(event.gravity);
        break;
      case Action.CLOSE:
        // Only CLOSE, LOCK and UNLOCK check for ALL; OPEN and TOGGLE hand the gravity straight to
        // the layout.
        if (event.gravity != Action.ALL) {
          closeDrawer(event.gravity);
        } else {
          closeDrawers();
        }
        break;
      case Action.TOGGLE:
        if (isDrawerOpen(event.gravity))
          closeDrawer(event.gravity);
        else
          openDrawer(event.gravity);

        break;
      case Action.LOCK:
        if (event.gravity != Action.ALL)
          setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, event.gravity);
        else
          setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        break;
      case Action.UNLOCK:
        if (event.gravity != Action.ALL)
          setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, event.gravity);
        else
          setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        break;
    }
  }

  public static class Action {
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int TOGGLE = 3;
    public static final int LOCK = 4;
    public static final int UNLOCK = 5;

    public static final int ALL = -1;

    public final int action, gravity;

    public Action(int action) {
      this.action = action;
      // The single-argument form targets every drawer.
      this.gravity = ALL;
    }

    public Action(int action, int gravity) {
      this.action = action;
      this.gravity = gravity;
    }
  }
}
