package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list of strings, or of any adapter's rows, with a text shown when it is empty and an optional
 * "new" button. A tap posts a SelectedItemEvent carrying the list's tag, so one screen can tell its
 * lists apart. The strings and texts are kept in the arguments; an adapter given with setAdapter is
 * not, so it is lost if the fragment is re-created.
 */
public class SimpleListFragment extends Fragment {

    private static final String ARG_TAG = "tag";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_ITEMS_ID = "itemsId";
    private static final String ARG_LAYOUT_ID = "layoutId";
    private static final String ARG_EMPTY_TEXT = "emptyText";
    private static final String ARG_NEW_TEXT = "newText";

    private BaseAdapter adapter;
    private ListView listItems;
    private String tag;

    /**
     * Posted when a row, or the "new" button, is tapped. item is the row's string (the item's
     * toString for an adapter that does not hold strings), or the button's text.
     */
    public static class SelectedItemEvent {
        public final String tag;
        public final String item;

        public SelectedItemEvent(String tag, String item) {
            this.tag = tag;
            this.item = item;
        }
    }

    public static SimpleListFragment newInstance(String tag, String emptyText) {
        return newInstance(tag, null, 0, 0, emptyText, null);
    }

    public static SimpleListFragment newInstance(String tag, String emptyText, String newText) {
        return newInstance(tag, null, 0, 0, emptyText, newText);
    }

    public static SimpleListFragment newInstance(String tag, int itemsId, String emptyText) {
        return newInstance(tag, null, itemsId, 0, emptyText, null);
    }

    public static SimpleListFragment newInstance(String tag, int itemsId, int layoutId, String emptyText) {
        return newInstance(tag, null, itemsId, layoutId, emptyText, null);
    }

    public static SimpleListFragment newInstance(String tag, String[] items, String emptyText) {
        return newInstance(tag, items, 0, 0, emptyText, null);
    }

    public static SimpleListFragment newInstance(String tag, String[] items, String emptyText, String newText) {
        return newInstance(tag, items, 0, 0, emptyText, newText);
    }

    public static SimpleListFragment newInstance(String tag, String[] items, int layoutId, String emptyText) {
        return newInstance(tag, items, 0, layoutId, emptyText, null);
    }

    public static SimpleListFragment newInstance(String tag, String[] items, int layoutId, String emptyText, String newText) {
        return newInstance(tag, items, 0, layoutId, emptyText, newText);
    }

    /**
     * items wins over itemsId (a string array resource); 0 means no resource. A layoutId of 0 gives
     * the platform's one-line row, whose root must be a TextView like any custom one.
     */
    private static SimpleListFragment newInstance(String tag, String[] items, int itemsId, int layoutId, String emptyText, String newText) {
        SimpleListFragment fragment = new SimpleListFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        args.putStringArray(ARG_ITEMS, items);
        args.putInt(ARG_ITEMS_ID, itemsId);
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putString(ARG_EMPTY_TEXT, emptyText);
        args.putString(ARG_NEW_TEXT, newText);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * May be called before the fragment is attached; the adapter is then set when the view exists.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;

        if (listItems != null) {
            listItems.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list_fragment, container, false);

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        tag = args.getString(ARG_TAG);

        listItems = (ListView) view.findViewById(R.id.listItems);
        TextView txtEmpty = (TextView) view.findViewById(R.id.txtEmpty);
        TextView btnNew = (TextView) view.findViewById(R.id.btnNew);

        txtEmpty.setText(args.getString(ARG_EMPTY_TEXT));
        listItems.setEmptyView(txtEmpty);
        // The tapped row stays highlighted, as the master of a master/detail screen.
        listItems.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listItems.setOnItemClickListener(selectItem);

        final String newText = args.getString(ARG_NEW_TEXT);
        if (newText == null) {
            btnNew.setVisibility(View.GONE);
        } else {
            btnNew.setText(newText);
            btnNew.setOnClickListener(v -> Bus.post(new SelectedItemEvent(tag, newText)));
        }

        ListAdapter listAdapter = adapter;
        if (listAdapter == null) {
            String[] items = args.getStringArray(ARG_ITEMS);
            int itemsId = args.getInt(ARG_ITEMS_ID);
            if (items == null && itemsId != 0) {
                items = getResources().getStringArray(itemsId);
            }

            if (items != null) {
                int layoutId = args.getInt(ARG_LAYOUT_ID);
                if (layoutId == 0) {
                    layoutId = android.R.layout.simple_list_item_activated_1;
                }
                listAdapter = new ArrayAdapter<>(getActivity(), layoutId, items);
            }
        }
        listItems.setAdapter(listAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        listItems = null;
        super.onDestroyView();
    }

    private final AdapterView.OnItemClickListener selectItem = (parent, view, position, id) -> {
        Object item = parent.getItemAtPosition(position);
        String strItem = (item instanceof String) ? (String) item : String.valueOf(item);

        Bus.post(new SelectedItemEvent(tag, strItem));
    };
}
