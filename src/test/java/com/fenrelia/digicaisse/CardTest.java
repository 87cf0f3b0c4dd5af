/*
 * Drives the product catalogue editor end to end under Robolectric, against a back-office server
 * that serves a per-test copy of its data. It logs in, opens the products entry of the settings
 * list, builds options, an ingredient group and a printer through the editor panels, and checks
 * what lands in the default Realm. The helpers share the fields host and card, so card must be set
 * once the settings screen is open, before click(int), cell or editor are called. Each click made
 * through the helper is followed by host.step so the UI settles before the next lookup.
 */
package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import backoffice.BackOfficeServer;

import com.fenrelia.digicaisse.realm.CardIngredient;
import com.fenrelia.digicaisse.realm.CardIngredientChoice;
import com.fenrelia.digicaisse.realm.CardOption;
import com.fenrelia.digicaisse.realm.CardOptionChoice;
import com.fenrelia.digicaisse.realm.CardPrinter;

import io.realm.Realm;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Fixes screen size, density and orientation so the same resource variant is chosen on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CardTest {
    /**
     * The folder is created before each test and deleted after it, so each test starts from a
     * fresh copy.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    private Host host;
    private FragmentCard card;

    @Before
    public void startServer() throws Exception {
        // Copying BackOfficeServer.DATA into the temporary folder means the server is pointed at
        // the copy, not at the shared directory, while the test edits the catalogue.
        File data = folder.newFolder("data");
        FileUtils.copyDirectory(new File(BackOfficeServer.DATA), data);
        // start() returns the server, which is kept so stopServer can stop it after the test.
        server = new BackOfficeServer(data, BackOfficeServer.PORT).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void catalogueEditorCreatesClonesReordersAndDeletes() throws Exception {
        host = new Host(SplashScreen_.class);
        Application app = LoginTest.logIn(host, "restaurant", "caisse");
        // Fails if the setup button has not appeared within 5000 ms of logging in.
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnSetup) != null, 5000));
        app.findViewById(R.id.btnSetup).performClick();
        host.step();
        ListView settings = (ListView) app.findViewById(R.id.listItems);
        // The entry is found by its label in the settings array, so its position follows the
        // resource order; indexOf gives -1 if the label is missing.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.settings)).indexOf("Gestion des produits");
        // The row view is built from the adapter and passed as the clicked view, with both
        // position and id set to index.
        settings.performItemClick(settings.getAdapter().getView(index, null, settings), index, index);
        host.step();
        // card must be set here, before any helper that reads it is called.
        card = (FragmentCard) app.getFragmentManager().findFragmentByTag("Card");

        // An option with three choices and prices; the fourth row, opened but left empty, is not kept.
        click(R.id.btnCardOptions);
        click(cell(0));
        // option is kept and reused below after later cell clicks, so the detail panel's view must
        // stay the same object across them.
        View option = editor();
        text(option, R.id.editName, "Sauce");
        text(option, R.id.editMin, "1");
        text(option, R.id.editMax, "2");
        ViewGroup choices = (ViewGroup) option.findViewById(R.id.llOptionChoices);
        // "0.5" and "1,2" test both decimal separators; the assertion below shows prices are
        // stored as thousandths, so 0.5 becomes 500 and 1,2 becomes 1200.
        String[][] values = {{"Ketchup", "0"}, {"Mayonnaise", "0.5"}, {"Samouraï", "1,2"}, {"", ""}};
        for (int i = 0; i < values.length; i++) {
            // Row i is read by index, so the loop relies on a further row being available after
            // each one that is filled.
            click(choices.getChildAt(i).findViewById(R.id.btnNew));
            text(choices.getChildAt(i), R.id.editName, values[i][0]);
            text(choices.getChildAt(i), R.id.editPrice, values[i][1]);
        }
        click(option.findViewById(R.id.btnSave));
        assertEquals(1, all(CardOption.class).size());
        CardOption sauce = all(CardOption.class).get(0);
        assertEquals("Sauce", sauce.name);
        assertEquals(0, sauce.position);
        assertEquals("Ketchup 0,Mayonnaise 500,Samouraï 1200", choices(sauce));

        // Clone, then reorder the original's choices by dragging the last one to the top.
        click(cell(0));
        // The clone takes the next cell, position 1, and copies all three choices with their
        // prices.
        click(option.findViewById(R.id.btnClone));
        assertEquals(2, all(CardOption.class).size());
        CardOption clone = all(CardOption.class).get(1);
        assertEquals(1, clone.position);
        assertEquals("Ketchup 0,Mayonnaise 500,Samouraï 1200", choices(clone));

        click(cell(0));
        // Dragging index 2 (Samouraï) onto index 0 gives Samouraï, Ketchup, Mayonnaise; sauce is a
        // managed Realm object, so choices(sauce) sees the saved order without a new query.
        drag(choices, 2, 0);
        click(option.findViewById(R.id.btnSave));
        assertEquals("Samouraï 1200,Ketchup 0,Mayonnaise 500", choices(sauce));

        // The clone moves to another cell, then is deleted with its choices.
        click(cell(1));
        // Switches the editor into move mode; the next cell clicked becomes the option's new
        // position.
        click(option.findViewById(R.id.btnChangePosition));
        click(cell(6));
        assertEquals(6, clone.position);
        click(cell(6));
        click(option.findViewById(R.id.btnDelete));
        // Confirms the deletion dialog opened by btnDelete.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, all(CardOption.class).size());
        assertEquals(sauce, all(CardOption.class).get(0));
        // Three choices remain rather than six, so the clone's copies were deleted with it.
        assertEquals(3, all(CardOptionChoice.class).size());

        // An ingredient group with two ingredients.
        click(R.id.btnCardIngredients);
        click(cell(0));
        View ingredient = editor();
        text(ingredient, R.id.editName, "Garniture");
        ViewGroup ingredients = (ViewGroup) ingredient.findViewById(R.id.llIngredientChoices);
        for (String name : new String[]{"Salade", "Tomate"}) {
            // Each name is written into the last row of the list, whatever the row count is at
            // that moment.
            View row = ingredients.getChildAt(ingredients.getChildCount() - 1);
            click(row.findViewById(R.id.btnNew));
            text(row, R.id.editName, name);
        }
        click(ingredient.findViewById(R.id.btnSave));
        assertEquals(1, all(CardIngredient.class).size());
        assertEquals("Garniture", all(CardIngredient.class).get(0).getName());
        assertEquals("Salade", all(CardIngredient.class).get(0).getChoices().get(0).getName());
        assertEquals("Tomate", all(CardIngredient.class).get(0).getChoices().get(1).getName());
        assertEquals(2, all(CardIngredientChoice.class).size());

        // A kitchen printer.
        click(R.id.btnCardPrinters);
        click(cell(0));
        View printer = editor();
        text(printer, R.id.editName, "Cuisine");
        ((Spinner) printer.findViewById(R.id.spinPrintersTypes)).setSelection(0);
        click(printer.findViewById(R.id.btnSave));
        assertEquals(1, all(CardPrinter.class).size());
        assertEquals("Cuisine", all(CardPrinter.class).get(0).name);
        assertEquals(0, all(CardPrinter.class).get(0).type);
    }

    /**
     * Queries the default Realm for every object of the type; the results are live Realm results.
     */
    private static <E extends io.realm.RealmModel> List<E> all(Class<E> type) {
        return Realm.getDefaultInstance().where(type).findAll();
    }

    /**
     * Renders choices as "name price" joined by commas with none before the first; an option
     * without choices gives "".
     */
    private static String choices(CardOption option) {
        StringBuilder text = new StringBuilder();
        for (CardOptionChoice choice : option.choices) {
            text.append(text.length() == 0 ? "" : ",").append(choice.name).append(' ').append(choice.price);
        }
        return text.toString();
    }

    private void click(int id) throws Exception {
        // The id is looked up inside the card fragment's view only.
        click(card.getView().findViewById(id));
    }

    private void click(View view) throws Exception {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(view.performClick());
        host.step();
    }

    private View cell(int position) throws Exception {
        // The grid in cardFragment decides the RecyclerView id: options and ingredients have their
        // own, and any other fragment is taken as the printers grid.
        Fragment grid = card.getChildFragmentManager().findFragmentById(R.id.cardFragment);
        RecyclerView recycler = (RecyclerView) ((ViewGroup) grid.getView()).findViewById(grid instanceof FragmentCardOptions ? R.id.gridOptions
                : grid instanceof FragmentCardIngredients ? R.id.gridIngredients : R.id.gridPrinters);
        // The wait's result is not checked; if the holder never appears, the next line throws
        // NullPointerException.
        host.waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private View editor() {
        // The detail fragment is looked up again on each call, so this returns whichever editor is
        // currently shown.
        return card.getChildFragmentManager().findFragmentById(R.id.cardDetailFragment).getView();
    }

    private static void text(View parent, int id, String text) {
        ((ClearableEditText2) parent.findViewById(id)).setText(text);
    }

    /** Drags the row at index from by its handle onto the row at index to. */
    private void drag(ViewGroup list, int from, int to) throws Exception {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.handle);
        // x is half the handle's width and y the middle of the source row, so the press lands on
        // the handle inside the row.
        float x = handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // One pixel below the target row's top puts the pointer just inside that row.
        float target = list.getChildAt(to).getTop() + 1;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, target, 0));
        // Stepping between move and up lets the list handle the move before the drop.
        host.step();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, target, 0));
        host.step();
    }
}
