/*
 * Lays out card ingredients in a fixed grid of 28 slots, each showing the ingredient whose stored
 * position equals the slot index, or a "+" when none does. Every slot view shares one click
 * listener that keeps a single red highlight, restores the previous view's colours and then
 * forwards the click to the caller's listener. Binding reads the static
 * FragmentCardIngredients.changePositionMode flag: outside that mode slots get normal colours, and
 * inside it every slot but the one named by the payload turns pale. Ingredients in the preselected
 * list are highlighted during binding by simulating a click on their view.
 */
package com.fenrelia.digicaisse.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrelia.digicaisse.FragmentCardIngredients;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.realm.CardIngredient;

import io.realm.OrderedRealmCollection;

import java.util.List;

public class AdapterCardIngredients extends RecyclerView.Adapter<AdapterCardIngredients.ViewHolder> {
    public static final CardIngredient NEW_INGREDIENT = null;
    public static final int MAX_INGREDIENTS = 28;

    private final OrderedRealmCollection<CardIngredient> ingredients;
    /**
     * Ingredients to highlight on bind, matched by id; may be null.
     */
    private List<CardIngredient> selectedIngredients;

    private float textSize1, textSize2;
    /**
     * View currently drawn in red; null when nothing is highlighted or when the highlighted view
     * has been rebound.
     */
    private View selectedIngredientView;
    private View.OnClickListener onClick;

    public AdapterCardIngredients(OrderedRealmCollection<CardIngredient> ingredients, List<CardIngredient> selectedIngredients, View.OnClickListener onClick) {
        this.ingredients = ingredients;
        this.selectedIngredients = selectedIngredients;
        this.onClick = onClick;
    }

    @Override
    public AdapterCardIngredients.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (textSize1 == 0) {
            textSize1 = Utils.dpToPx(context, 26);
            textSize2 = Utils.dpToPx(context, 12);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_item, parent, false);
        // Every slot, "+" ones included, goes through the selection listener before the caller's
        // listener.
        view.setOnClickListener(selectionIngredient);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterCardIngredients.ViewHolder viewHolder, int position) {
        // Passes null payloads. In change-position mode the three-argument bind then turns every
        // slot pale, the moved one too.
        onBindViewHolder(viewHolder, position, null);
    }

    @Override
    public void onBindViewHolder(AdapterCardIngredients.ViewHolder viewHolder, int position, List<Object> payloads) {
        CardIngredient item = getItem(position);
        // Stored so click handlers can read the slot's ingredient through getBoundIngredient; null
        // for a "+" slot.
        viewHolder.ingredient = item;
        if (item == NEW_INGREDIENT) {
            viewHolder.txtName.setText("+");
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
        } else {
            viewHolder.txtName.setText(item.name);
            viewHolder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);
        }
        if (!FragmentCardIngredients.changePositionMode) {
            // A recycled view that held the highlight is repainted here, so the reference is
            // dropped; otherwise the next click would recolour a view that now shows another
            // ingredient.
            if (viewHolder.itemView == selectedIngredientView) selectedIngredientView = null;
            if (item == NEW_INGREDIENT) {
                viewHolder.txtName.setBackgroundColor(0xff1abc9c);
                viewHolder.block.setBackgroundColor(0xff1abc9c);
            } else {
                viewHolder.txtName.setBackgroundColor(0xff2469c0);
                viewHolder.block.setBackgroundColor(0xff2469c0);
            }
        } else {
            // The payload carries the position of the ingredient being moved, if there is one
            int selectedIngredientPosition = (payloads != null && !payloads.isEmpty()) ? (int)payloads.get(0) : -1;
            // Example: a payload of 5 leaves slot 5 with its current colours, such as the red
            // highlight, while the other 27 slots turn pale.
            if (position != selectedIngredientPosition) {
                if (viewHolder.itemView == selectedIngredientView) selectedIngredientView = null;
                viewHolder.txtName.setBackgroundColor(0xffefcca2);
                viewHolder.block.setBackgroundColor(0xffefcca2);
            }
        }
        if (selectedIngredients != null && item != NEW_INGREDIENT) {
            for (CardIngredient selIngredient : selectedIngredients) {
                if (selIngredient.id.equals(item.id)) {
                    // performClick runs the selection listener, so the view turns red and the
                    // caller's onClick fires as if the user had tapped it.
                    viewHolder.itemView.performClick();
                    break;
                }
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardIngredient ingredient;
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

        public CardIngredient getBoundIngredient() {
            return ingredient;
        }
    }

    /**
     * Linear scan on every bind that returns the first ingredient whose position field equals the
     * index. Gaps in the stored positions show as "+", and when two ingredients share a position
     * the earlier one in collection order wins.
     */
    public CardIngredient getItem(int index) {
        for (CardIngredient ingredient : ingredients) {
            if (ingredient.position == index) {
                return ingredient;
            }
        }
        return NEW_INGREDIENT;
    }

    @Override
    public int getItemCount() {
        return MAX_INGREDIENTS;
    }

    // Highlights the clicked view and restores the colours of the previously selected one
    private final View.OnClickListener selectionIngredient = (View v) -> {
        if (selectedIngredientView != null) {
            // A repeated click on the highlighted view is ignored and is not forwarded to onClick.
            if (v == selectedIngredientView) return;
            TextView txtSelIngredientName = (TextView) selectedIngredientView.findViewById(R.id.txtName);
            View selIngredientWrapper = selectedIngredientView.findViewById(R.id.block);
            // The listener has no item reference, so the displayed "+" text decides which colour
            // to restore.
            if (txtSelIngredientName.getText().equals("+")) {
                txtSelIngredientName.setBackgroundColor(0xff1abc9c);
                selIngredientWrapper.setBackgroundColor(0xff1abc9c);
            } else {
                txtSelIngredientName.setBackgroundColor(0xff2469c0);
                selIngredientWrapper.setBackgroundColor(0xff2469c0);
            }
            selectedIngredientView = null;
        }
        v.findViewById(R.id.txtName).setBackgroundColor(0xffe74c3c);
        v.findViewById(R.id.block).setBackgroundColor(0xffe74c3c);
        selectedIngredientView = v;
        if (onClick != null) onClick.onClick(v);
    };
}
