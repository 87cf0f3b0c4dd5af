/*
 * Fragment base that keeps the host activity cast to Application, the created view, and a
 * NetworkHelper that is resumed and paused in step with the fragment.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.fenrelia.digicaisse.network.NetworkHelper;

public class NetworkFragment extends HardwareAcceleratedFragment {
  protected View fragmentView;
  protected Application app;
  protected NetworkHelper networkHelper;

  /**
   * Bound to the looper of the thread that constructs the fragment.
   */
  public final Handler handler = new Handler();

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The host activity must be an Application instance, or this cast throws ClassCastException.
    app = (Application) activity;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    fragmentView = view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    networkHelper = new NetworkHelper(app);
  }

  @Override
  public void onResume() {
    super.onResume();

    networkHelper.resume();
  }

  @Override
  public void onPause() {
    // Paused before the superclass pause runs, mirroring resume, which runs after super.
    networkHelper.pause();

    super.onPause();
  }
}
