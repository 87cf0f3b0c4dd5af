/*
 * Feeds a spinner with category names from a Realm ordered collection, each drawn with the
 * platform's simple dropdown row layout. setCategories swaps the collection and refreshes, and
 * until it is called the spinner is empty.
 */
package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrelia.digicaisse.realm.CardCategory;

import io.realm.OrderedRealmCollection;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AdapterSpinnerCategories extends BaseAdapter {

    @SystemService
    protected LayoutInflater inflater;

    private OrderedRealmCollection<CardCategory> categories;

    public void setCategories(OrderedRealmCollection<CardCategory> products){
        this.categories = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public CardCategory getItem(int position) {
        // There is no bounds or null check, so callers must only pass positions below getCount.
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // The platform dropdown layout's root is a TextView, so the cast and setText work on
        // recycled rows too.
        if(rowView == null)
            rowView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        ((TextView) rowView).setText(getItem(position).name);

        return rowView;
    }


}
