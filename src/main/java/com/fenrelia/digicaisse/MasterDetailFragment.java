/*
 * Fragment that hosts a MasterDetailView and fills its master and detail panes with child
 * fragments. The two factories store a background colour and either a master weight or a master
 * width in the arguments. onCreate copies these into fields where -1 means unset, and onCreateView
 * builds the view and applies them. Fragments given before the view exists are held and loaded
 * once onCreateView runs, so callers may load panes right after creating the fragment. The
 * loadListInMaster overloads all build a SimpleListFragment and route it through
 * loadFragmentInMaster.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MasterDetailFragment extends HardwareAcceleratedFragment {
    /**
     * Null until onCreateView runs; loadFragmentInMaster and loadFragmentInDetail use it to choose
     * between loading at once and holding the fragment.
     */
    public MasterDetailView masterDetailView;
    /**
     * In these three fields, -1 means the value was not given, and onCreateView then skips the
     * matching setting.
     */
    private int backgroundColor = -1;
    private float masterWeight = -1;
    private int masterWidth = -1;
    /**
     * Holds at most one pending fragment per pane; a second call made before the view exists
     * replaces the first.
     */
    private Fragment masterFragmentToLoad;
    private Fragment detailFragmentToLoad;
    private String newText;
    private View.OnClickListener onNewClick;

    public static Fragment newInstance(int backgroundColor, float masterWeight) {
        Fragment fragment = new MasterDetailFragment();

        Bundle args = new Bundle();
        args.putInt("backgroundColor", backgroundColor);
        args.putFloat("masterWeight", masterWeight);
        fragment.setArguments(args);

        return fragment;
    }

    public static Fragment newInstance(int backgroundColor, int masterWidth) {
        Fragment fragment = new MasterDetailFragment();

        Bundle args = new Bundle();
        args.putInt("backgroundColor", backgroundColor);
        args.putInt("masterWidth", masterWidth);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            backgroundColor = args.getInt("backgroundColor");
            // Each factory stores only one of the two sizes, so a missing masterWeight means the
            // width factory was used. With no arguments at all, both stay -1 and no resize
            // happens.
            if (args.containsKey("masterWeight")) {
                masterWeight = args.getFloat("masterWeight");
            } else {
                masterWidth = args.getInt("masterWidth");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        masterDetailView = new MasterDetailView(getActivity());
        masterDetailView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (backgroundColor != -1) {
            masterDetailView.setBackgroundColor(backgroundColor);
        }

        // Weight takes precedence; for example, newInstance(color, 0.3f) sizes the master by
        // weight while masterWidth stays -1.
        if (masterWeight != -1) {
            masterDetailView.resizeWithWeight(masterWeight);
        } else if (masterWidth != -1) {
            masterDetailView.resizeWithWidth(masterWidth);
        }

        if (masterFragmentToLoad != null) {
            // The child fragment manager keeps the pane fragments nested in this one, and clearing
            // the pending field means each fragment is loaded only once.
            masterDetailView.loadFragmentInMaster(getChildFragmentManager(), masterFragmentToLoad);
            masterFragmentToLoad = null;
        }

        if (detailFragmentToLoad != null) {
            masterDetailView.loadFragmentInDetail(getChildFragmentManager(), detailFragmentToLoad);
            detailFragmentToLoad = null;
        }

        return masterDetailView;
    }

    /**
     * Each overload builds a SimpleListFragment from an adapter, an items resource id or a string
     * array, with an optional layout id and new-item text, then loads it like any other master
     * fragment.
     */
    public void loadListInMaster(String tag, BaseAdapter adapter, String emptyText) {
        SimpleListFragment fragment = SimpleListFragment.newInstance(tag, emptyText);
        fragment.setAdapter(adapter);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, BaseAdapter adapter, String emptyText, String newText) {
        SimpleListFragment fragment = SimpleListFragment.newInstance(tag, emptyText, newText);
        fragment.setAdapter(adapter);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, int itemsId, String emptyText) {
        Fragment fragment = SimpleListFragment.newInstance(tag, itemsId, emptyText);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, int itemsId, int layoutId, String emptyText) {
        Fragment fragment = SimpleListFragment.newInstance(tag, itemsId, layoutId, emptyText);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, String items[], String emptyText) {
        Fragment fragment = SimpleListFragment.newInstance(tag, items, emptyText);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, String items[], String emptyText, String newText) {
        Fragment fragment = SimpleListFragment.newInstance(tag, items, emptyText, newText);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, String items[], int layoutId, String emptyText) {
        Fragment fragment = SimpleListFragment.newInstance(tag, items, layoutId, emptyText);
        loadFragmentInMaster(fragment);
    }

    public void loadListInMaster(String tag, String items[],
                                 int layoutId, String emptyText, String newText) {
        SimpleListFragment fragment = SimpleListFragment.newInstance(tag,
                items, layoutId, emptyText, newText);
        loadFragmentInMaster(fragment);
    }


    public void loadFragmentInMaster(Fragment fragment) {
        if (masterDetailView != null) {
            masterDetailView.loadFragmentInMaster(getChildFragmentManager(), fragment);
        } else {
            masterFragmentToLoad = fragment;
        }
    }

    public void loadFragmentInDetail(Fragment fragment) {
        if (masterDetailView != null) {
            masterDetailView.loadFragmentInDetail(getChildFragmentManager(), fragment);
        } else {
            detailFragmentToLoad = fragment;
        }
    }


}
