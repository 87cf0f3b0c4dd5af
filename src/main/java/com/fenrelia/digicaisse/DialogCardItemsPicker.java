/*
 * Shows a dialog that lists card categories as rows, each with a grid of toggleable item cells,
 * then posts the selected item ids for each category over the Bus. It does no database work:
 * inflate runs on the UI thread and takes its categories from a CategoriesData event and any
 * earlier selection from an ItemsSelected event, both removed from the Bus. onStart sizes the
 * window and calls inflate only on the first start. The selected flag on each item view, toggled
 * by onItemClick, is the only selection state; validate gathers it into a new ItemsSelected before
 * dismissing.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.util.SortedList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.database.CardCategory;
import com.fenrelia.digicaisse.database.CardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_card_items_picker)
public class DialogCardItemsPicker extends BaseDialogFragment {

    @ViewById
    protected LinearLayout list;

    @ViewById
    protected TextView title;

    @SystemService
    protected LayoutInflater inflater;

    private Application app;

    /**
     * Makes inflate build the rows only once per fragment instance, so a restarted dialog does not
     * duplicate them.
     */
    boolean firstStart = true;

    private int width = 0;
    private int height = 0;
    private int padding;
    /**
     * Item cell width, computed from the first category row's grid and reused for all rows.
     */
    private int itemViewSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application)getActivity();
        padding = Utils.dpToPx(app,3);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        if (width == 0) {
            // Computed once, for example 1152x760 pixels on a 1280x800 screen. itemViewSize
            // depends on this width.
            width = (int) (app.screenSize.x * 0.90);
            height = (int) (app.screenSize.y * 0.95);
        }
        window.setLayout(width,height);
        if (firstStart) {
            inflate();
            firstStart = false;
        }
    }

    @UiThread
    protected void inflate() {
        ItemsSelected event = Bus.removeSticky(ItemsSelected.class);
        // CategoriesData has to be posted before the dialog starts, because data is dereferenced
        // below without a check.
        CategoriesData data = Bus.removeSticky(CategoriesData.class);
        Map<Integer, List<Integer>> selectedItems;
        if (event == null) {
            selectedItems = null;
        } else {
            selectedItems = event.selectedItems;
        }
        // Categories are shown in the SortedList's own order, read by index.
        for (int i = 0; i < data.categories.size(); i++) {
            CardCategory category = data.categories.get(i);
            final View row = inflater.inflate(R.layout.row_picker, list,false);
            row.setTag(category);
            TextView title = (TextView)row.findViewById(R.id.title);
            title.setText(category.name);
            final GridLayout grid = (GridLayout)row.findViewById(R.id.grid);
            if (itemViewSize == 0) {
                // For example, with width 1152, 4 columns and a 6 px padding: 1152/5 - 18 = 212 px
                // per cell.
                itemViewSize = (width / (grid.getColumnCount()+1)) - padding*3;
            }
            CheckBox cbToggleAll = (CheckBox)row.findViewById(R.id.cbToggleAll);
            cbToggleAll.setOnCheckedChangeListener(toggleAll);
            int checkboxDrawable = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
            cbToggleAll.setButtonDrawable(checkboxDrawable);

            List<Integer> selected = null;
            if (selectedItems == null) {
                selected = null;
            } else {
                // null when there was no earlier selection or when this category has no entry in
                // it.
                selected = selectedItems.get(category.id);
            }
            // A category with null items still gets a row, with an empty grid.
            if (category.items != null) {
                for (int j = 0; j < category.items.size() ; j++) {
                    CardItem item = category.items.get(j);
                    final View itemView = inflater.inflate(R.layout.option_choice, grid, false);
                    itemView.setTag(item);
                    itemView.setOnClickListener(onItemClick);
                    ((TextView) itemView.findViewById(R.id.txtTitle)).setText(item.name);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.width = itemViewSize;
                    params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                    params.rightMargin = padding;
                    params.bottomMargin = padding;
                    itemView.setLayoutParams(params);
                    if (selected != null) {
                        for (Integer selectedId : selected) {
                            if (selectedId == item.id) {
                                // Runs onItemClick so a preselected item gets the same selected
                                // state and white text as a tapped one.
                                itemView.performClick();
                                break;
                            }
                        }
                    }
                    grid.addView(itemView);
                }
            }

            // Added directly, because this method already runs on the UI thread.
            list.addView(row);
        }
    }

    /**
     * Flips the view's selected flag, which validate reads. Selected text is white, and unselected
     * text goes back to Colors.BLUE.
     */
    private final View.OnClickListener onItemClick = view -> {
        if (view.isSelected()) {
            view.setSelected(false);
            TextView title = (TextView)view.findViewById(R.id.txtTitle);
            title.setTextColor(Colors.BLUE);
        } else {
            view.setSelected(true);
            TextView title = (TextView)view.findViewById(R.id.txtTitle);
            title.setTextColor(Color.WHITE);
        }
    };

    /**
     * Reaches the row two parent levels above the checkbox and finds its grid. The label becomes
     * "Aucun" when checked and "Tous" when unchecked.
     */
    private final CompoundButton.OnCheckedChangeListener toggleAll = (compoundButton, b) -> {
        ViewParent row = compoundButton.getParent().getParent();
        GridLayout grid = (GridLayout)((View)row).findViewById(R.id.grid);
        if (b) {
            compoundButton.setText("Aucun");
        } else {
            compoundButton.setText("Tous");
        }
    };

    @Click(R.id.btnOK)
    protected void validate() {
        // Keyed by category id in ascending order. Categories with no selected item are left out.
        Map<Integer, List<Integer>> selectedItems = new TreeMap<>();
        CardCategory category;
        List<Integer> itemChoices;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            category = (CardCategory) row.getTag();
            itemChoices = new ArrayList<>();
            GridLayout grid = (GridLayout)row.findViewById(R.id.grid);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View item = grid.getChildAt(j);
                if (item.isSelected()) {
                    itemChoices.add(((CardItem)item.getTag()).id);
                }
            }
            if (!itemChoices.isEmpty()) {
                selectedItems.put(category.id,itemChoices);
            }
        }
        Bus.post(new ItemsSelected(selectedItems));
        dismiss();
    }

    @Click(R.id.btnCancel)
    protected void cancel() {
        dismiss();
    }

    /**
     * Maps a category id to its selected item ids. It is read on opening to preselect items and
     * posted on confirm.
     */
    public static class ItemsSelected {
        public final Map<Integer, List<Integer>> selectedItems;
        public ItemsSelected(Map<Integer, List<Integer>> selectedItems) {
            this.selectedItems = selectedItems;
        }
    }

    /**
     * Wraps the categories to display; inflate reads it once when the dialog first starts.
     */
    public static class CategoriesData {
        public final SortedList<CardCategory> categories;
        public CategoriesData(SortedList<CardCategory> categories) {
            this.categories = categories;
        }
    }

}
