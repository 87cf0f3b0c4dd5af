/*
 * Shows card categories as a fixed grid of twenty tiles backed by a Realm collection. getItem maps
 * each tile position to the category at that index. It returns the null NEW_CATEGORY marker
 * instead once the index passes the data, or when the data is missing or invalid. onBindViewHolder
 * draws marker tiles as a grey-bordered "+" and real ones with the category's name and colour. The
 * two text sizes are computed on the first view creation and reused by every later bind.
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
import com.fenrelia.digicaisse.realm.CardCategory;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class AdapterCardCategories extends RealmRecyclerViewAdapter<CardCategory, AdapterCardCategories.ViewHolder> {
    /**
     * Null marker for an empty slot; comparing with it is a plain null check, so any null from
     * getItem is drawn as "+".
     */
    public static final CardCategory NEW_CATEGORY = null;
    /**
     * The tile count is always this, whatever the data size, so categories at index 20 and above
     * are never shown.
     */
    public static final int MAX_CATEGORIES = 20;

    private float textSize1, textSize2;
    /** Set by AdapterCardCategories_. */
    protected LayoutInflater inflater;

    /** For AdapterCardCategories_: no data, so every slot is "+". */
    AdapterCardCategories() {
        this(null);
    }

    public AdapterCardCategories(OrderedRealmCollection<CardCategory> data) {
        // Auto-update makes the base adapter listen for Realm changes to the collection and
        // refresh the tiles.
        super(data, true);
    }

    @Override
    public AdapterCardCategories.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Zero means the sizes are not computed yet; they come from the first parent's context.
        if (textSize1 == 0) {
            textSize1 = Utils.dpToPx(context, 26);
            textSize2 = Utils.dpToPx(context, 12);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_categories, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CardCategory item = getItem(position);
        if (item == NEW_CATEGORY) {
            viewHolder.txtCategoryName.setText("+");
            viewHolder.txtCategoryName.setTextColor(0xff4a9aba);
            viewHolder.txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
            viewHolder.itemView.setBackgroundResource(R.drawable.border_round_grey2);
        } else {
            viewHolder.txtCategoryName.setText(item.name);
            viewHolder.txtCategoryName.setTextColor(0xffffffff);
            viewHolder.txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
            // A stored colour of 0 falls back to a fixed default colour.
            viewHolder.itemView.setBackgroundColor(item.color != 0 ? item.color : 0xffbd9c54);
        }
    }

    @Override
    public CardCategory getItem(int index) {
        OrderedRealmCollection<CardCategory> categories = getData();
        if (categories == null || !categories.isValid()) {
            return NEW_CATEGORY;
        } else {
            return index < categories.size() ? categories.get(index) : NEW_CATEGORY;
        }
    }

    @Override
    public int getItemCount() {
        return MAX_CATEGORIES;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtCategoryName;

        ViewHolder(View itemView) {
            super(itemView);
            txtCategoryName = (TextView) itemView.findViewById(R.id.txtCategoryName);
        }
    }
}
