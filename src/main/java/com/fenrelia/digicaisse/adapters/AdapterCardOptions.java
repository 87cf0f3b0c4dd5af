/*
 * Lays out card options in a fixed 28-slot grid, each slot showing the option whose stored
 * position equals its index, or a "+" when none does. A single click listener on every slot view
 * keeps one red highlight, restores the previously highlighted view and forwards the click to the
 * caller's listener. Binding reads the static FragmentCardOptions.changePositionMode flag. Outside
 * that mode slots get normal colours; inside it every slot except the one named by the payload
 * turns pale. Options in the preselected list are highlighted at bind time by simulating a click
 * on their view.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelia.digicaisse.FragmentCardOptions;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.realm.CardOption;

import io.realm.OrderedRealmCollection;
import io.realm.RealmList;

import java.util.List;

public class AdapterCardOptions extends RecyclerView.Adapter<AdapterCardOptions.ViewHolder> {
    public static final CardOption NEW_OPTION = null;
    public static final int MAX_OPTIONS = 28;

    private final OrderedRealmCollection<CardOption> options;
    /**
     * Options to highlight on bind, compared by id; null skips that step.
     */
    private List<CardOption> selectedOptions;

    private float textSize1, textSize2;
    /**
     * View now drawn in red; null when none is, or when that view has been repainted by a bind.
     */
    private View selectedOptionView;
    private View.OnClickListener onClick;
    /** Set by AdapterCardOptions_. */
    protected LayoutInflater inflater;

    /** For AdapterCardOptions_: no options, so every slot is "+". */
    AdapterCardOptions() {
        // There is no selection list and no click callback, so clicks only move the highlight.
        this(new RealmList<>(), null, null);
    }

    public AdapterCardOptions(OrderedRealmCollection<CardOption> options, List<CardOption> selectedOptions, View.OnClickListener onClick) {
        this.options = options;
        this.selectedOptions = selectedOptions;
        this.onClick = onClick;
    }

    @Override
    public AdapterCardOptions.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (textSize1 == 0) {
            textSize1 = Utils.dpToPx(context, 26);
            textSize2 = Utils.dpToPx(context, 12);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item, parent, false);
        // All slots, "+" ones too, go through the selection listener first.
        view.setOnClickListener(selectionOption);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterCardOptions.ViewHolder viewHolder, int position) {
        // Passes null payloads. In change-position mode the three-argument bind then turns every
        // slot pale, the moved one too.
        onBindViewHolder(viewHolder, position, null);
    }

    @Override
    public void onBindViewHolder(AdapterCardOptions.ViewHolder viewHolder, int position, List<Object> payloads) {
        CardOption item = getItem(position);
        // Kept so click handlers can fetch the slot's option through getBoundOption; null for a
        // "+" slot.
        viewHolder.option = item;
        if (item == NEW_OPTION) {
            viewHolder.txtName.setText("+");
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
        } else {
            viewHolder.txtName.setText(item.name);
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
        }
        if (!FragmentCardOptions.changePositionMode) {
            // Binding repaints this view, so a stale highlight reference is cleared; otherwise a
            // later click would recolour a view now bound to another slot.
            if (viewHolder.itemView == selectedOptionView) selectedOptionView = null;
            if (item == NEW_OPTION) {
                viewHolder.txtName.setBackgroundColor(0xff1abc9c);
                viewHolder.block.setBackgroundColor(0xff1abc9c);
            } else {
                viewHolder.txtName.setBackgroundColor(0xff2469c0);
                viewHolder.block.setBackgroundColor(0xff2469c0);
            }
        } else {
            // The payload carries the position of the option being moved
            int selectedOptionPosition = payloads == null || payloads.isEmpty() ? -1 : (int)payloads.get(0);
            // Example: a payload of 2 keeps slot 2's current colours, such as its red highlight,
            // while the other slots go pale.
            if (position != selectedOptionPosition) {
                if (viewHolder.itemView == selectedOptionView) selectedOptionView = null;
                viewHolder.txtName.setBackgroundColor(0xffefcca2);
                viewHolder.block.setBackgroundColor(0xffefcca2);
            }
        }
        if (selectedOptions != null && item != NEW_OPTION) {
            for (CardOption selOption : selectedOptions) {
                if (selOption.id.equals(item.id)) {
                    // Triggers the selection listener, which turns the view red and calls the
                    // caller's onClick as a user tap would.
                    viewHolder.itemView.performClick();
                    break;
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardOption option;
        public final View block;
        public final TextView txtName;

        ViewHolder(View view) {
            super(view);
            view.findViewById(R.id.imgItem).setVisibility(View.GONE);
            view.findViewById(R.id.txtItem).setVisibility(View.GONE);
            view.findViewById(R.id.txtPrice).setVisibility(View.INVISIBLE);
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtName.setTextColor(-1);
            block = view.findViewById(R.id.block);
        }

        public CardOption getBoundOption() {
            return option;
        }
    }

    /**
     * Scans the whole collection on each bind and returns the first option with a matching
     * position field. Unused positions yield "+", and when positions are duplicated the earliest
     * option in collection order wins.
     */
    public CardOption getItem(int position) {
        for (CardOption option : options) {
            if (option.position == position) {
                return option;
            }
        }
        return NEW_OPTION;
    }

    @Override
    public int getItemCount() {
        return MAX_OPTIONS;
    }

    // Highlights the clicked view and restores the colours of the previously selected one
    private final View.OnClickListener selectionOption = (View v) -> {
        if (selectedOptionView != null) {
            // Clicking the already highlighted view does nothing, and onClick is not called.
            if (v == selectedOptionView) return;
            TextView txtSelOptionName = (TextView) selectedOptionView.findViewById(R.id.txtName);
            View selOptionWrapper = selectedOptionView.findViewById(R.id.block);
            // The displayed text is the only sign of whether the old view was a "+" slot, and it
            // picks the colour to restore.
            if (txtSelOptionName.getText().equals("+")) {
                txtSelOptionName.setBackgroundColor(0xff1abc9c);
                selOptionWrapper.setBackgroundColor(0xff1abc9c);
            } else {
                txtSelOptionName.setBackgroundColor(0xff2469c0);
                selOptionWrapper.setBackgroundColor(0xff2469c0);
            }
            selectedOptionView = null;
        }
        v.findViewById(R.id.txtName).setBackgroundColor(0xffe74c3c);
        v.findViewById(R.id.block).setBackgroundColor(0xffe74c3c);
        selectedOptionView = v;
        if (onClick != null) onClick.onClick(v);
    };
}
