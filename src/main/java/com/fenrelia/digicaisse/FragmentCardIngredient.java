/*
 * Edits one ingredient category stored in Realm, together with its list of named choices. The grid
 * sends NewIngredient or LoadIngredient events carrying a grid slot, and these fill the panel.
 * Saving rewrites the name, the slot and all choices from the draggable rows. Clone copies the
 * category into a free slot, and delete removes it after confirmation. Each change posts
 * AdapterNotifyItemChanged so the grid redraws. The Realm instance lives from onCreate to
 * onDestroy, and bus events arrive only between onStart and onStop.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewAnimator;

import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.fenrelia.digicaisse.realm.CardIngredient;
import com.fenrelia.digicaisse.realm.CardIngredientChoice;
import com.fenrelia.digicaisse.realm.RealmUtils;

import io.realm.Realm;
import io.realm.RealmList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_card_ingredient)
public class FragmentCardIngredient extends Fragment {
    @SystemService
    protected LayoutInflater inflater;
    @ViewById
    protected ClearableEditText2 editName;
    @ViewById
    protected View llActions;
    @ViewById
    protected DragLinearLayout llIngredientChoices;
    @ViewById
    protected ScrollView scrollView;
    @ViewById
    protected View wrapper;
    /**
     * Grid slot of the category being edited, taken from each NewIngredient or LoadIngredient
     * event; save writes it as the category's position.
     */
    private int position;

    /**
     * Realm object being edited, or null for a category not yet saved; save and delete reset it to
     * null, and clone replaces it with the copy.
     */
    private CardIngredient ingredient;
    private Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here and closed in onDestroy, so every transaction in this fragment runs on one
        // instance.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The onEvent handlers below only receive events while the fragment is registered.
        Bus.register(this);
    }

    @Override
    public void onStop() {
        Bus.unregister(this);

        super.onStop();
    }

    @AfterViews
    protected void init() {
        // Starts the choice list with one blank row, which is the row used to add a choice.
        addIngredientChoice();
    }

    private int getFreePosition() {
        // Relies on the fragment in R.id.cardFragment being the ingredients grid, whose
        // getFreePosition returns -1 when no slot is free.
        FragmentCardIngredients fragmentCardIngredients = (FragmentCardIngredients) getFragmentManager().findFragmentById(R.id.cardFragment);

        return fragmentCardIngredients.getFreePosition();
    }

    @Click(R.id.btnClone)
    protected void cloneIngredient() {
        final int freePosition = getFreePosition();

        // A value of -1 means every slot is taken, so nothing is cloned.
        if (freePosition == -1)
            Popup.dialog("Erreur", "Vous avez atteint la limite du nombre de catégories d'ingrédients. Merci d'en supprimer une pour pouvoir cloner cette catégorie.");
        else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm transactionRealm) {
                    CardIngredient clonedIngredient = RealmUtils.createObject(realm, CardIngredient.class);

                    // Only the category name and each choice's name are copied, and the copy takes
                    // the free slot as its position.
                    clonedIngredient.setName(ingredient.getName());
                    clonedIngredient.setPosition(freePosition);

                    for (CardIngredientChoice ingredientChoice : (RealmList<CardIngredientChoice>) ingredient.getChoices()) {
                        CardIngredientChoice clonedIngredientChoice = RealmUtils.createObject(realm, CardIngredientChoice.class);

                        clonedIngredientChoice.setName(ingredientChoice.getName());
                        clonedIngredient.getChoices().add(clonedIngredientChoice);
                    }

                    // The field now points at the copy, so the source category is left untouched.
                    ingredient = clonedIngredient;
                }
            });
            // Both the source cell and the target cell are redrawn.
            Bus.post(new Events.AdapterNotifyItemChanged(position));
            Bus.post(new Events.AdapterNotifyItemChanged(freePosition));

            hide();
        }
    }

    @Click(R.id.btnChangePosition)
    protected void changePosition() {
        Bus.post(new Events.EnableChangePosition());
        hide();
    }

    @Click(R.id.btnDelete)
    protected void deleteIngredient() {
        // A category that was never saved has nothing to delete, so the panel just closes.
        if (ingredient == null)
            hide();
        else
            Popup.dialog("Suppression", "Êtes-vous sûr de vouloir supprimer cette catégorie d'ingrédients?", "Supprimer", "Annuler", new Runnable() {
                @Override
                public void run() {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm transactionRealm) {
                            // Choices are deleted first, because deleting the category alone would
                            // leave its choice objects in Realm.
                            ingredient.getChoices().deleteAllFromRealm();
                            ingredient.deleteFromRealm();
                        }
                    });
                    Bus.post(new Events.AdapterNotifyItemChanged(position));

                    ingredient = null;
                    hide();
                }
            });
    }

    @Click(R.id.btnSave)
    protected void saveIngredient() {
        // Nothing is written unless the name field is filled.
        if (editName.checkIsFilled()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm transactionRealm) {
                    boolean newIngredient = ingredient == null;

                    if (newIngredient)
                        ingredient = RealmUtils.createObject(realm, CardIngredient.class);

                    ingredient.setName(editName.getText());
                    ingredient.setPosition(position);

                    // Old choices are deleted and rebuilt from the rows in display order, so
                    // dragging sets the stored order. For example, rows A, blank, B and the
                    // trailing row save as A then B, because blank names are skipped.
                    ingredient.getChoices().deleteAllFromRealm();
                    // The last row is always the empty "new choice" row
                    for (int i = 0; i < llIngredientChoices.getChildCount() - 1; i++) {
                        View ingredientChoiceView = llIngredientChoices.getChildAt(i);
                        String name = ((ClearableEditText2) ingredientChoiceView.findViewById(R.id.editName)).getText();

                        if (!name.isEmpty()) {
                            CardIngredientChoice ingredientChoice = RealmUtils.createObject(realm, CardIngredientChoice.class);

                            ingredientChoice.setName(name);
                            ingredient.getChoices().add(ingredientChoice);
                        }
                    }
                }
            });
            Bus.post(new Events.AdapterNotifyItemChanged(position));

            // Cleared so the next event starts from a fresh state.
            ingredient = null;
            hide();
        }
    }

    /**
     * Flips the clicked row to its edit view (child 1) and appends a new blank row, so one unused
     * row always stays at the end.
     */
    private final View.OnClickListener revealIngredientChoice = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewAnimator parentView = (ViewAnimator) view.getParent();

            parentView.setDisplayedChild(1);
            addIngredientChoice();
            // The scroll is posted so it runs after the new row is laid out, and the view reaches
            // the bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    };
    private final View.OnClickListener deleteIngredientChoice = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The delete button sits two levels inside the row, so its grandparent is the row to
            // remove.
            View ingredientChoiceView = (View) view.getParent().getParent();

            llIngredientChoices.removeView(ingredientChoiceView);
        }
    };

    private ViewAnimator addIngredientChoice() {
        // The row is inflated without attaching, so it can be added and then made draggable by its
        // handle.
        ViewAnimator ingredientChoiceView = (ViewAnimator) inflater.inflate(R.layout.row_new_option_choice, llIngredientChoices, false);

        ingredientChoiceView.findViewById(R.id.btnNew).setOnClickListener(revealIngredientChoice);
        // The price field is hidden because only names are saved for choices.
        ingredientChoiceView.findViewById(R.id.editPrice).setVisibility(View.GONE);
        ingredientChoiceView.findViewById(R.id.btnDelete).setOnClickListener(deleteIngredientChoice);

        llIngredientChoices.addView(ingredientChoiceView);
        llIngredientChoices.setViewDraggable(ingredientChoiceView, ingredientChoiceView.findViewById(R.id.handle));

        return ingredientChoiceView;
    }

    private void newIngredient() {
        show();

        ingredient = null;
        editName.setText("");
        // Clone, reposition and delete actions are hidden for a category that has not been saved.
        llActions.setVisibility(View.GONE);
        llIngredientChoices.removeAllViews();
        addIngredientChoice();
    }

    private void loadIngredient(CardIngredient ingredient) {
        show();

        this.ingredient = ingredient;

        if (ingredient == null)
            newIngredient();
        else {
            editName.setText(ingredient.getName());
            llIngredientChoices.removeAllViews();
            // Each stored choice gets a row switched to its edit view and filled with its name,
            // and then a trailing blank row is added.
            for (int i = 0; i < ingredient.getChoices().size(); i++) {
                CardIngredientChoice ingredientChoice = (CardIngredientChoice) ingredient.getChoices().get(i);
                ViewAnimator ingredientChoiceView = addIngredientChoice();

                ingredientChoiceView.setDisplayedChild(1);
                ((ClearableEditText2) ingredientChoiceView.findViewById(R.id.editName)).setText(ingredientChoice.getName());
            }
            addIngredientChoice();
            llActions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The position is stored before the panel is filled, so save and delete target the slot that
     * was clicked.
     */
    public void onEvent(Events.NewIngredient event) {
        position = event.position;
        newIngredient();
    }

    public void onEvent(Events.LoadIngredient event) {
        position = event.position;
        loadIngredient(event.ingredient);
    }

    private void show() {
        wrapper.setVisibility(View.VISIBLE);
    }

    private void hide() {
        wrapper.setVisibility(View.GONE);
    }
}
