package com.fenrelia.digicaisse.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelia.digicaisse.Colors;
import com.fenrelia.digicaisse.R;

/**
 * Builds the category tiles of the bakery grid (FragmentItems, FragmentStocks). Each tile holds its
 * Category under R.id.data and its own colour under R.id.holder, which callers use to undo the
 * ColorSelected highlight.
 */
public class AdapterCategories {

    /**
     * Background of the tile being selected.
     */
    public static final int ColorSelected = Colors.ORANGE2;

    /**
     * Colour of a tile whose category has none.
     */
    private static final int DEFAULT_COLOR = 0xff4087b6;

    /**
     * The custom item tile. Callers compare with ==. Its type matches no real category, so colour
     * lookups by type and id skip it.
     */
    public static final Category ITEM_CUSTOM = new Category(-1, "Article libre", "", Colors.GREEN);

    /**
     * The tile is inflated unattached; the caller adds it to the grid with its own layout params.
     * Its background is a plain colour, so it can be read back as a ColorDrawable.
     */
    public static View getView(Category category, ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.adapter_categories, parent, false);

        int color = (category.color != null) ? category.color : DEFAULT_COLOR;

        TextView txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
        txtCategoryName.setText(category.name);
        txtCategoryName.setTextColor(0xffffffff);

        view.setBackgroundColor(color);
        view.setTag(R.id.holder, color);
        view.setTag(R.id.data, category);

        return view;
    }

    /**
     * type: 0 is an item category, 1 a menu category, 2 a menu without a category. id is the key of
     * the entry in the matching Data map. color is null when the entry has none.
     */
    public static class Category {
        public final int type;
        public final String name;
        public final String id;
        public final Integer color;

        public Category(int type, String name, String id, Integer color) {
            this.type = type;
            this.name = name;
            this.id = id;
            this.color = color;
        }
    }
}
