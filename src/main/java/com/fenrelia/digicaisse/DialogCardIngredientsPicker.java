/*
 * Shows a dialog that lists every card option of the current app as a row with a grid of
 * toggleable choices, then posts the chosen choice ids for each option over the Bus. onStart sizes
 * the window and, on the first start only, calls inflate. inflate runs in the background: it reads
 * any earlier IngredientsSelected to preselect choices, queries the options and their choices
 * through the two DAOs, and hands the finished rows to the UI thread. The selected flag on each
 * choice view is the only selection state; onChoiceClick toggles it and validate reads it back
 * into a new IngredientsSelected before dismissing.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.database.CardOption;
import com.fenrelia.digicaisse.database.CardOptionChoice;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_card_ingredients_picker)
public class DialogCardIngredientsPicker extends BaseDialogFragment {

    @ViewById
    protected LinearLayout list;

    @ViewById
    protected TextView title;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<CardOption, Integer> optionsDAO;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<CardOptionChoice, Integer> optionChoicesDAO;

    @SystemService
    protected LayoutInflater inflater;

    private Application app;

    /**
     * Makes inflate run only once per fragment instance; without it, each restart of the dialog
     * would append another copy of every row to list.
     */
    boolean firstStart = true;

    /**
     * Dialog size in pixels, computed once from the screen size in onStart. choiceViewSize is
     * derived from width, so inflate must run after width is set.
     */
    private int width = 0;
    private int height = 0;
    private int padding;
    /**
     * Cell width shared by all choice views; it is computed from the first row's grid and reused
     * for every later row.
     */
    private int choiceViewSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cast to Application; its screenSize drives the dialog size, and its
        // runOnUiThread attaches the rows built by inflate.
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
            // For example, a 1280x800 screen gives a dialog of 1152x760 pixels; the window is
            // re-applied with these stored values on every start.
            width = (int) (app.screenSize.x * 0.90);
            height = (int) (app.screenSize.y * 0.95);
        }
        window.setLayout(width,height);
        if (firstStart) {
            inflate();
            firstStart = false;
        }
    }

    @Background
    protected void inflate() {
        IngredientsSelected event = null;
        Map<Integer, List<Integer>> selectedIngredients = null;
        try {
            // Takes the earlier selection if one was posted; when there is none, no choice is
            // preselected.
            event = Bus.removeSticky(IngredientsSelected.class);
            if (event == null) {
                selectedIngredients = null;
            } else {
                selectedIngredients = event.selectedIngredients;
            }
            final List<CardOption> options = optionsDAO.queryForEq("app",Application.APP_ID);
            // Rows appear in ascending option position.
            Collections.sort(options, (o1, o2) -> o1.position - o2.position);
            List<View> optionsToAdd = new ArrayList<>();
            for (final CardOption option:options) {
                final View row = inflater.inflate(R.layout.row_picker, list,false);
                row.setTag(option);
                TextView title = (TextView)row.findViewById(R.id.title);
                title.setText(option.name);
                final GridLayout grid = (GridLayout)row.findViewById(R.id.grid);
                // The grid's column count plus one, with three paddings subtracted. For example,
                // with width 1152, 4 columns and a 6 px padding: 1152/5 - 18 = 212 px.
                if (choiceViewSize == 0) {
                    choiceViewSize = (width / (grid.getColumnCount()+1)) - padding*3;
                }
                CheckBox cbToggleAll = (CheckBox)row.findViewById(R.id.cbToggleAll);
                cbToggleAll.setOnCheckedChangeListener(toggleAll);
                // Resolves the platform's holo dark checkbox drawable by name from system
                // resources, not from the app's R.
                int checkboxDrawable = Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");
                cbToggleAll.setButtonDrawable(checkboxDrawable);
                try {
                    final List<CardOptionChoice> choices = optionChoicesDAO.queryForEq("option",option.id);
                    Collections.sort(choices,(o1, o2) -> o1.name.compareTo(o2.name));
                    List<Integer> selected = null;
                    // selected stays null when there was no earlier event or when this option has
                    // no entry in it.
                    if (selectedIngredients == null) {
                        selected = null;
                    } else {
                        selected = selectedIngredients.get(option.id);
                    }
                    for (final CardOptionChoice choice : choices) {
                        final View choiceView = inflater.inflate(R.layout.option_choice, grid, false);
                        choiceView.setTag(choice);
                        choiceView.setOnClickListener(onChoiceClick);
                        ((TextView) choiceView.findViewById(R.id.txtTitle)).setText(choice.name);
                        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                        params.width = choiceViewSize;
                        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                        params.rightMargin = padding;
                        params.bottomMargin = padding;
                        choiceView.setLayoutParams(params);
                        if (selected != null) {
                            for (Integer i : selected) {
                                if (i == choice.id) {
                                    // performClick runs onChoiceClick, which marks the view
                                    // selected and colors its text white, the same state a user
                                    // tap produces.
                                    choiceView.performClick();
                                    break;
                                }
                            }
                        }
                        grid.addView(choiceView);
                    }
                } catch (SQLException e) {
                    // If reading this option's choices fails, the row is still added, with an
                    // empty grid.
                    e.printStackTrace();
                }

                // Rows are collected here instead of added directly, because list must be changed
                // on the UI thread; they are attached in one pass below.
                optionsToAdd.add(row);
            }
            app.runOnUiThread(() -> {
                for (View row:optionsToAdd) {
                    list.addView(row);
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the view's selected flag, which is the only record validate reads. Selected text is
     * white, and unselected text goes back to Colors.BLUE.
     */
    private final View.OnClickListener onChoiceClick = view -> {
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
     * Climbs two parents from the checkbox to reach its row and looks up that row's grid. The
     * checkbox label becomes "Aucun" when checked and "Tous" when unchecked.
     */
    private final CompoundButton.OnCheckedChangeListener toggleAll = (compoundButton, b) -> {
        View parent = (View)compoundButton.getParent().getParent();
        GridLayout grid = (GridLayout)parent.findViewById(R.id.grid);
        if (b) {
            compoundButton.setText("Aucun");
        } else {
            compoundButton.setText("Tous");
        }
    };

    @Click(R.id.btnOK)
    protected void validate() {
        // The TreeMap keeps option ids in ascending order. Options with no selected choice are
        // left out, so an empty map means nothing was chosen.
        Map<Integer, List<Integer>> selectedIngredients = new TreeMap<>();
        CardOption cardOption;
        List<Integer> optionChoices;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row tag set in inflate links each row back to its CardOption.
            cardOption = (CardOption)row.getTag();
            optionChoices = new ArrayList<>();
            GridLayout grid = (GridLayout)row.findViewById(R.id.grid);
            for (int j = 0; j < grid.getChildCount(); j++) {
                View choice = grid.getChildAt(j);
                if (choice.isSelected()) {
                    optionChoices.add(((CardOptionChoice)choice.getTag()).id);
                }
            }
            if (!optionChoices.isEmpty()) {
                selectedIngredients.put(cardOption.id,optionChoices);
            }
        }
        Bus.post(new IngredientsSelected(selectedIngredients));
        dismiss();
    }

    @Click(R.id.btnCancel)
    protected void cancel() {
        dismiss();
    }

    /**
     * Maps an option id to its selected choice ids. The same type is read on opening to preselect
     * choices and posted on confirm.
     */
    public static class IngredientsSelected {
        public final Map<Integer, List<Integer>> selectedIngredients;
        public IngredientsSelected(Map<Integer, List<Integer>> selectedIngredients) {
            this.selectedIngredients = selectedIngredients;
        }
    }

}
