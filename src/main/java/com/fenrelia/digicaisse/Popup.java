/*
 * Shows toasts and alert dialogs on behalf of the activity last passed to init, always posting the
 * UI work to that activity's UI thread. Weak references hold the activity and the last dialog, so
 * these static fields do not keep them alive; once the activity is gone, calls do nothing. A
 * dialog posts Opened before it shows and Closed when it is dismissed.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class Popup {
  private static WeakReference<Activity> wrActivity;
  private static WeakReference<AlertDialog> wrPopup;

  public static void init(Activity activity) {
    wrActivity = new WeakReference<>(activity);
  }

  public static void clear() {
    if (wrPopup != null) {
      AlertDialog popup = wrPopup.get();

      if (popup != null) {
        popup.dismiss();

        wrPopup = null;
      }
    }
  }

  public static void toast(final String message) {
    // init must be called first, since wrActivity is null until then.
    final Activity activity = wrActivity.get();

    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  public static void dialog(String title, String message) {
    // A single OK button, with no negative button and no callbacks.
    Popup.dialog(title, message, "OK", null);
  }

  public static void dialog(final String title, final String message, final String yes, final String no, final Runnable... callbacks) {
    final Activity activity = wrActivity.get();

    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder popup = new AlertDialog.Builder(activity);

          popup.setTitle(title);
          popup.setMessage(message);
          popup.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // The first callback, if any, runs on the positive button.
              if (callbacks.length > 0) {
                callbacks[0].run();
              }
            }
          });

          if (no != null) {
            popup.setNegativeButton(no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // The second callback runs only when exactly two are passed; with one callback the
                // negative button just dismisses.
                if (callbacks.length == 2) {
                  callbacks[1].run();
                }
              }
            });
          }

          AlertDialog dialog = popup.create();

          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              Bus.post(new Closed());
            }
          });

          // Kept so clear can dismiss this dialog later; only the most recent dialog is tracked.
          wrPopup = new WeakReference<>(dialog);

          Bus.post(new Opened());

          dialog.show();
        }
      });
    }
  }

  public static class Opened {
  }

  public static class Closed {
  }
}
