/*
 * Shows every ingredient category from Realm in a four-column grid. Clicks become NewIngredient or
 * LoadIngredient bus events for the editor panel, or become a position swap while change-position
 * mode is on. The static mode flag is reset in onCreate, set by EnableChangePosition and cleared
 * after a swap. The fragment also reports a free slot to the editor and redraws single cells on
 * AdapterNotifyItemChanged.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenrelia.digicaisse.adapters.AdapterCardIngredients;
import com.fenrelia.digicaisse.realm.CardIngredient;

import io.realm.Realm;
import io.realm.RealmResults;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_ingredients)
public class FragmentCardIngredients extends HardwareAcceleratedFragment {
    @ViewById
    protected RecyclerView gridIngredients;

    /**
     * Static, so every instance shares it; onCreate resets it to false.
     */
    public static boolean changePositionMode;
    private AdapterCardIngredients adapterIngredients;
    /**
     * Last category opened from the grid, and the one that moves during a swap; set to null when
     * the new-ingredient cell is clicked.
     */
    private CardIngredient selectedIngredient;
    private Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
        changePositionMode = false;
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);

        super.onStop();
    }

    @AfterViews
    protected void init() {
        RealmResults<CardIngredient> ingredients = realm.where(CardIngredient.class).findAll();

        adapterIngredients = new AdapterCardIngredients(ingredients, null, loadIngredient);
        gridIngredients.setAdapter(adapterIngredients);
        gridIngredients.setLayoutManager(new GridLayoutManager(getActivity(), 4));
    }

    private final View.OnClickListener loadIngredient = new View.OnClickListener() {
        @Override
        public void onClick(View ingredientView) {
            AdapterCardIngredients.ViewHolder holder = (AdapterCardIngredients.ViewHolder) gridIngredients.getChildViewHolder(ingredientView);
            final int position = holder.getAdapterPosition();
            final CardIngredient ingredient = holder.getBoundIngredient();

            if (changePositionMode) {
                // Swaps slots. If the selected category is at 3 and the clicked cell 7 holds X,
                // then X moves to 3 and the selected category moves to 7. A clicked empty cell
                // (null ingredient) just receives the selected category.
                final int previousPosition = selectedIngredient.getPosition();

                // Swap the positions of the selected ingredient and the clicked one
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        if (ingredient != null)
                            ingredient.setPosition(previousPosition);
                        selectedIngredient.setPosition(position);
                    }
                });
                changePositionMode = false;
                // Redraws cells 0 to 27 so both swapped cells update.
                adapterIngredients.notifyItemRangeChanged(0, 28);
            } else {
                // An identity check against the adapter's NEW_INGREDIENT marker selects the create
                // path.
                if (ingredient == AdapterCardIngredients.NEW_INGREDIENT) {
                    selectedIngredient = null;
                    Bus.post(new Events.NewIngredient(position));
                } else {
                    selectedIngredient = ingredient;
                    Bus.post(new Events.LoadIngredient(position, ingredient));
                }
            }
        }
    };

    public void onEvent(Events.EnableChangePosition event) {
        changePositionMode = true;
        // Redraws cells 0 to 27, passing the selected category's position as the payload; this
        // needs selectedIngredient to be set.
        adapterIngredients.notifyItemRangeChanged(0, 28, selectedIngredient.getPosition());
    }

    public void onEvent(Events.AdapterNotifyItemChanged event) {
        adapterIngredients.notifyItemChanged(event.position);
    }

    public int getFreePosition() {
        // Walks the attached child views, so i is a child index. The first child whose holder has
        // no ingredient is returned, and -1 means every child is filled.
        for (int i = 0; i < gridIngredients.getChildCount(); i++) {
            View ingredientView = gridIngredients.getChildAt(i);
            AdapterCardIngredients.ViewHolder holder = (AdapterCardIngredients.ViewHolder) gridIngredients.getChildViewHolder(ingredientView);

            if (holder == null || holder.ingredient == null)
                return i;
        }

        return -1;
    }
}
