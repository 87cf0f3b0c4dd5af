/*
 * Shows the app's card options as toggle tiles in a grid and reports which ones the user picked.
 * On the first start, inflate runs in the background: it takes any previous selection from a
 * sticky OptionsSelected event, loads and sorts the options, and builds one tile per option with
 * the option id as its tag. It then attaches all tiles to the grid on the UI thread. Tapping a
 * tile toggles it; OK posts the ids of the selected tiles as a new OptionsSelected event, while
 * Cancel only closes.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.database.CardOption;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.dialog_card_options_picker)
public class DialogCardOptionsPicker extends BaseDialogFragment {

    @ViewById
    protected TextView title;
    @ViewById
    protected GridLayout grid;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<CardOption, Integer> optionsDAO;

    @SystemService
    protected LayoutInflater inflater;

    private Application app;

    /**
     * Makes inflate run only on the first onStart, since a later start would otherwise add a
     * second copy of every tile to the grid.
     */
    boolean firstStart = true;
    private int width = 0, height = 0;
    private int padding;
    private int choiceViewSize;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (Application)getActivity();
        padding = Utils.dpToPx(app, 3);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();

        // The window size is taken from the screen only once, so later starts keep the same 90% by
        // 95% window.
        if (width == 0) {
            width = (int)(app.screenSize.x * 0.9);
            height = (int)(app.screenSize.y * .95);
        }

        window.setLayout(width, height);

        if (firstStart) {
            inflate();

            firstStart = false;
        }
    }

    @Background
    protected void inflate() {

        // Consuming the sticky event means an old selection seeds only this dialog; with no event,
        // every tile starts unselected.
        OptionsSelected event = Bus.removeSticky(OptionsSelected.class);
        List<Integer> selectedOptions;
        if (event == null) selectedOptions = null;
        else selectedOptions = event.selectedOptions;

        try {
            List<CardOption> options = optionsDAO.queryForEq("app", Application.APP_ID);
            // Ascending by position, so lower positions fill the grid first.
            Collections.sort(options, (c1, c2) -> c1.position - c2.position );

            List<View> optionsToAdd = new ArrayList<>();

            for (CardOption option : options) {
                // Splits the width into one more share than there are columns, minus room for
                // margins: with a 900 px dialog, 4 columns and 6 px padding, 900 / 5 - 18 = 162
                // px.
                if (choiceViewSize == 0)
                    choiceViewSize = (width / (grid.getColumnCount() + 1)) - padding * 3;

                View optionView = inflater.inflate(R.layout.option_choice, grid, false);
                // validate reads this id back from each selected tile.
                optionView.setTag(option.id);
                optionView.setOnClickListener(onChoiceClick);
                ((TextView)optionView.findViewById(R.id.txtTitle)).setText(option.name);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = choiceViewSize;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.rightMargin = padding;
                params.bottomMargin = padding;

                optionView.setLayoutParams(params);

                // Restore the previous selection
                if (selectedOptions != null) {
                    for (Integer idOption : selectedOptions) {
                        if (idOption == option.id) {
                            // Going through onChoiceClick gives a restored tile the same selected
                            // state and white text as a tapped one.
                            optionView.performClick();
                            break;
                        }
                    }
                }

                optionsToAdd.add(optionView);
            }

            // Tiles are built off the UI thread and attached to the grid only here, all in one
            // pass.
            app.runOnUiThread(() -> {
                for (View optionView : optionsToAdd) {
                    grid.addView(optionView);
                }
            });
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Click(R.id.btnOk)
    protected void validate() {

        // Ids come in grid order, and the list is empty rather than null when nothing is selected.
        List<Integer> selectedOptions = new ArrayList<>();

        int count = grid.getChildCount();

        for (int i = 0; i < count; i++) {
            View optionView = grid.getChildAt(i);
            if (optionView.isSelected()) {
                int idOption = (int)optionView.getTag();
                selectedOptions.add(idOption);
            }
        }

        Bus.post(new OptionsSelected(selectedOptions));

        dismiss();
    }

    public static class OptionsSelected {
        public final List<Integer> selectedOptions;

        public OptionsSelected(List<Integer> selectedOptions) {
            this.selectedOptions = selectedOptions;
        }
    }

    @Click(R.id.btnCancel)
    protected void cancel() {
        dismiss();
    }

    /**
     * The view's selected flag is the only selection state, read later by validate, and the text
     * colour follows it.
     */
    private final View.OnClickListener onChoiceClick = optionView -> {

        if (optionView.isSelected()) {
            optionView.setSelected(false);
            ((TextView)optionView.findViewById(R.id.txtTitle)).setTextColor(Colors.BLUE);
        }
        else {
            optionView.setSelected(true);
            ((TextView)optionView.findViewById(R.id.txtTitle)).setTextColor(Color.WHITE);
        }
    };
}
