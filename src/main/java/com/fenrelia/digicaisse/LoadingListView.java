/*
 * Switches between three children of a ViewAnimator: a loading state, the list and an empty-state
 * text. The layout must inflate them in the order LOADING, DATA, NO_DATA. After setAdapter, each
 * data change reported by the adapter calls showContent, which picks the list or the empty text
 * from adapter.isEmpty(). The loading child shows only when showLoading is called.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

public class LoadingListView extends ViewAnimator {

    private static final int LOADING = 0;
    private static final int DATA = 1;
    private static final int NO_DATA = 2;

    private ListView list;
    private TextView txtEmpty;
    private ListAdapter adapter;

    public LoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setAttributes(attrs);
    }

    private void init(Context context) {
        inflate(context, R.layout.loading_list_view, this);

        list = (ListView) findViewById(R.id.list);
        txtEmpty = (TextView) findViewById(R.id.txtEmpty);
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().
                obtainStyledAttributes(attrs, R.styleable.Keypad, 0, 0);

        try {
            // Index 0 sets the empty text; when the attribute is absent, the layout's text stays.
            String emptyText = a.getString(0);
            if (emptyText != null) {
                txtEmpty.setText(emptyText);
            }
        } finally {
            a.recycle();
        }
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter);
        // Registering here makes later data-change notices from the adapter switch the view
        // without the caller asking.
        adapter.registerDataSetObserver(dataSetObserver);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void showLoading() {
        // Comparing first skips setDisplayedChild when the wanted child is already shown.
        if (getDisplayedChild() != LOADING) {
            setDisplayedChild(LOADING);
        }
    }

    public void showContent() {
        // Requires setAdapter to have run first, because adapter is null until then.
        if (!adapter.isEmpty()) {
            if (getDisplayedChild() != DATA) {
                setDisplayedChild(DATA);
            }
        } else {
            if (getDisplayedChild() != NO_DATA) {
                setDisplayedChild(NO_DATA);
            }
        }
    }

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showContent();
        }
    };

}
