/*
 * Lays out two side-by-side frames, a master pane and a detail pane, inflated from a layout
 * resource into this horizontal sliding linear layout. The master pane is sized either by a weight
 * share or by a fixed width, and the detail pane fills the rest. Fragments are swapped into either
 * pane through the caller's fragment manager. Both constructors must run init before any resize,
 * because resizing sets layout params on the two frames that init looks up.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenrelia.digicaisse.customviews.SlidingLinearLayout;

public class MasterDetailView extends SlidingLinearLayout {
  public static final int DEFAULT_COLOR = 0xFFEFEFEF;
  public static final int SEPARATOR_COLOR = 0xFFDCDCDC;

  /**
   * Set by init from the inflated layout; null until then.
   */
  public FrameLayout masterView, detailView;

  public MasterDetailView(Context context) {
    super(context);

    init(context);

    setBackgroundColor(DEFAULT_COLOR);
    // The master gets 0.33 of the row and the detail the remaining 0.67.
    resizeWithWeight(0.33f);
  }

  public MasterDetailView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);

    setAttributes(attrs);
  }

  private void init(Context context) {
    setOrientation(HORIZONTAL);

    inflate(context, R.layout.master_detail, this);

    masterView = (FrameLayout) findViewById(R.id.masterView);
    detailView = (FrameLayout) findViewById(R.id.detailView);
  }

  private void setAttributes(AttributeSet attrs) {
    TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MasterDetail, 0, 0);

    try {
      // Styleable indices: 0 = master weight, 1 = master width, 2 = background color
      int backgroundColor = typedArray.getColor(2, DEFAULT_COLOR);

      setBackgroundColor(backgroundColor);

      // An explicit width takes precedence, and a weight is only read when no width is given.
      if (typedArray.hasValue(1)) {
        int masterWidth = (int) typedArray.getDimension(1, 100);

        resizeWithWidth(masterWidth);
      } else {
        float masterWeight = typedArray.getFloat(0, 0.33f);

        resizeWithWeight(masterWeight);
      }
    } finally {
      // Recycled in finally so the typed array is released even if reading an attribute throws.
      typedArray.recycle();
    }
  }

  /**
   * Both frames get zero width, so the row's space is split purely by weight: for 0.25 the master
   * takes a quarter and the detail three quarters.
   */
  public void resizeWithWeight(float masterWeight) {
    LinearLayout.LayoutParams masterParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

    masterParams.weight = masterWeight;

    masterView.setLayoutParams(masterParams);

    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

    detailParams.weight = 1.0f - masterWeight;

    detailView.setLayoutParams(detailParams);
  }

  /**
   * The master keeps a fixed pixel width, and the detail, as the only weighted child, takes
   * whatever remains.
   */
  public void resizeWithWidth(int masterWidth) {
    LinearLayout.LayoutParams masterParams = new LinearLayout.LayoutParams(masterWidth, LayoutParams.MATCH_PARENT);

    masterView.setLayoutParams(masterParams);

    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);

    detailParams.weight = 1.0f;

    detailView.setLayoutParams(detailParams);
  }

  public void loadFragmentInMaster(FragmentManager fragmentManager, Fragment fragment) {
    replaceFragment(fragmentManager, fragment, R.id.masterView);
  }

  public void loadFragmentInDetail(FragmentManager fragmentManager, Fragment fragment) {
    replaceFragment(fragmentManager, fragment, R.id.detailView);
  }

  public void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int viewId) {
    // commit schedules the transaction rather than applying it at once, so the new fragment is not
    // yet in place when this returns.
    fragmentManager.beginTransaction().replace(viewId, fragment).commit();
  }

  public void removeDetailFragment(FragmentManager fragmentManager) {
    Fragment fragment = fragmentManager.findFragmentById(R.id.detailView);

    // Nothing is removed when the detail pane holds no fragment.
    if (fragment != null) {
      fragmentManager.beginTransaction().remove(fragment).commit();
    }
  }
}
