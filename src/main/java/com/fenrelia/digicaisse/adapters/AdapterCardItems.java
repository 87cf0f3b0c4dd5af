/*
 * Shows card items as a fixed grid of thirty tiles, taking each tile's item by index from the base
 * adapter's Realm data. A tile is drawn as a grey-bordered "+" when its index passes the data, or
 * when the data is absent or invalid. The item tile layout is reused with its image, secondary
 * text and price hidden. Its inner backgrounds are cleared so that the wrapper carries the tile
 * colour.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.realm.CardItem;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import org.androidannotations.annotations.EBean;

/**
 * Marks the class for AndroidAnnotations; AdapterCardItems_.getInstance_ builds instances with a
 * context.
 */
@EBean
public class AdapterCardItems extends RealmRecyclerViewAdapter<CardItem, AdapterCardItems.ViewHolder> {
    public static final CardItem NEW_ITEM = null;
    private static final int MAX_ITEMS = 30;

    private float textSize1;
    private float textSize2;

    public AdapterCardItems() {
        // Starts with no collection and no change listening, so every tile is "+" until data is
        // supplied through the base class, and later Realm changes are not picked up
        // automatically.
        super(null, false);
    }

    @Override
    public AdapterCardItems.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Zero marks the sizes as unset; they are computed once from the first parent's context.
        if (textSize1 == 0) {
            textSize1 = Utils.dpToPx(context, 26);
            textSize2 = Utils.dpToPx(context, 12);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterCardItems.ViewHolder viewHolder, int position) {
        CardItem item = getItem(position);
        if (item == NEW_ITEM) {
            viewHolder.txtName.setText("+");
            viewHolder.txtName.setTextColor(0xff4a9aba);
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
            viewHolder.wrapper.setBackgroundResource(R.drawable.border_round_grey2);
        } else {
            viewHolder.txtName.setText(item.name);
            viewHolder.txtName.setTextColor(0xffffffff);
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
            // A stored colour of 0 falls back to a fixed default colour.
            viewHolder.wrapper.setBackgroundColor(item.color != 0 ? item.color : 0xffbd9c54);
        }
    }

    @Override
    public CardItem getItem(int index) {
        OrderedRealmCollection<CardItem> items = getData();
        if (items == null || !items.isValid()) {
            return NEW_ITEM;
        } else {
            return index < items.size() ? items.get(index) : NEW_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return MAX_ITEMS;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public final View wrapper;
        public final TextView txtName;
        public final TextView txtItem;

        ViewHolder(View view) {
            super(view);
            view.findViewById(R.id.imgItem).setVisibility(View.GONE);
            view.findViewById(R.id.txtPrice).setVisibility(View.INVISIBLE);
            txtItem = (TextView) view.findViewById(R.id.txtItem);
            txtName = (TextView) view.findViewById(R.id.txtName);
            // Transparent inner backgrounds let the wrapper colour set on bind show across the
            // whole tile.
            txtName.setBackgroundColor(0x00000000);
            view.findViewById(R.id.block).setBackgroundColor(0x00000000);
            txtItem.setVisibility(View.GONE);
            wrapper = view.findViewById(R.id.wrapper);
        }
    }
}
