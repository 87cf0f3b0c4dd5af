// Stand-in for io.realm.RealmRecyclerViewAdapter from realm-android-adapters 2.x, an AAR built
// against the Realm runtime (not runnable on a JVM, and neither is served as a plain jar): only
// the members this project calls, over the support RecyclerView.Adapter.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final boolean hasAutoUpdates;
    @Nullable
    private final OrderedRealmCollection<T> adapterData;
    private Runnable listener;

    /**
     * With autoUpdate, the adapter calls notifyDataSetChanged after each committed transaction
     * while it is attached to a RecyclerView. The call is posted to the looper of the thread that
     * attached it.
     */
    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid() && listener == null) {
            Looper looper = Looper.myLooper();
            final Handler handler = looper == null ? null : new Handler(looper);
            listener = () -> {
                if (handler == null) {
                    notifyDataSetChanged();
                } else {
                    handler.post(this::notifyDataSetChanged);
                }
            };
            Realm.addChangeListener(listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (listener != null) {
            Realm.removeChangeListener(listener);
            listener = null;
        }
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    @Nullable
    public T getItem(int index) {
        return isDataValid() ? adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
