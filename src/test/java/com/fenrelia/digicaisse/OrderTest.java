package com.fenrelia.digicaisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import java.io.File;
import java.nio.charset.StandardCharsets;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OrderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;
    private Host host;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own data folder, which editCatalogue later edits under the same
        // "data" name.
        server = LoginTest.startServer(folder.newFolder("data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Logs in and opens the order screen from the dashboard, with the settings of a till already
     * open and tables managed; without fastOrder a new tab asks for its order type.
     */
    private void openOrderScreen(boolean fastOrder) throws Exception {
        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
        // isLocked false stands for a till already open. fastOrder decides whether a new tab asks
        // for its order type, and tablesManager enables the table dialog for on-the-spot orders.
        app.prefs.edit().isLocked().put(false).fastOrder().put(fastOrder).tablesManager().put(true).apply();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.tabBar) != null, 5000));
    }

    /** The program is closed and its memory goes; it starts again and opens the order screen. */
    private void restartToOrderScreen() throws Exception {
        // Closing the host alone would leave the static OrdersManager.orders list filled. Clearing
        // it forces the tabs to come back from what the app stored, not from memory.
        host.close();
        OrdersManager.orders.clear();
        host = new Host(SplashScreen_.class);
        // No login is done here; the test waits for the Application activity the launcher reaches
        // on its own.
        app = host.waitFor(Application.class, 5000);
        assertTrue(host.waitFor(() -> app.findViewById(R.id.btnFastFood) != null, 5000));
        app.findViewById(R.id.btnFastFood).performClick();
        assertTrue(host.waitFor(() -> app.findViewById(R.id.tabBar) != null, 5000));
    }

    /** Replaces this text with that one in the back office's catalogue. */
    private void editCatalogue(String text, String replacement) throws Exception {
        File items = new File(folder.getRoot(), "data/uploads/1/json/items_fr.json");
        FileUtils.writeStringToFile(items, FileUtils.readFileToString(items, StandardCharsets.UTF_8)
                .replace(text, replacement), StandardCharsets.UTF_8);
    }

    private Order order() {
        // The basket model of the visible order fragment, found by its "Order_" tag.
        return ((FragmentOrder) app.getFragmentManager().findFragmentByTag("Order_")).order;
    }

    private View dialog(String tag) throws Exception {
        return dialog(host, app, tag);
    }

    /** The view of the dialog of that tag, once it shows. */
    static View dialog(Host host, Application app, String tag) throws Exception {
        // The tag is the assertion message, so a timeout names the missing dialog. The view must
        // exist, not just the fragment, because callers look up widgets in it straight away.
        assertTrue(tag, host.waitFor(() -> {
            Fragment dialog = app.getFragmentManager().findFragmentByTag(tag);
            return dialog != null && dialog.getView() != null;
        }, 5000));
        return app.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Opens the order screen, taps the Reine and returns its dialog once it shows its price. */
    private View buyReine() throws Exception {
        openOrderScreen(true);
        tap("Pizzas");
        tap("Reine");
        View buy = dialog("buy");
        // The buy dialog fills its price after it loads the item, so option tiles are only clicked
        // once txtTotalPrice has text.
        assertTrue(host.waitFor(() -> ((TextView) buy.findViewById(R.id.txtTotalPrice)).length() > 0, 5000));
        return buy;
    }

    private void tap(String name) throws Exception {
        tap(host, app, name);
    }

    /** Taps the category tile or the item tile of that name on the order screen. */
    static void tap(Host host, Application app, String name) throws Exception {
        // the tiles show once the screen has loaded them
        assertTrue("no tile " + name, host.waitFor(() -> tapTile(app, name), 5000));
        host.step();
    }

    /**
     * Looks in the category grid first, then in the items grid. Category tiles handle a plain
     * click, while item tiles go through the grid's item-click path with their adapter position.
     * Either grid may still be missing, which the null checks allow.
     */
    private static boolean tapTile(Application app, String name) {
        ViewGroup categories = (ViewGroup) app.findViewById(R.id.gridCategories);
        for (int i = 0; categories != null && i < categories.getChildCount(); i++) {
            View tile = categories.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.txtCategoryName)).getText().toString())) {
                tile.performClick();
                return true;
            }
        }
        GridView items = (GridView) app.findViewById(R.id.gridItems);
        for (int i = 0; items != null && i < items.getChildCount(); i++) {
            View tile = items.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.txtName)).getText().toString())) {
                items.performItemClick(tile, items.getPositionForView(tile), 0);
                return true;
            }
        }
        return false;
    }

    private void press(View keypad, String... keys) {
        for (String key : keys) {
            // Keypad keys are found by their view tags, such as the digits or "multiply".
            keypad.findViewWithTag(key).performClick();
        }
    }

    private String line(int index) {
        ItemSimple item = (ItemSimple) order().items.get(index);
        // The format is quantity, name, trimmed detail and unit price in thousandths. The inner
        // trim drops the extra space when the detail is empty. For example, "1 Tiramisu" plus
        // price 5000 gives "1 Tiramisu 5000".
        return (item.quantity + " " + item.name + " " + item.detail.trim()).trim() + " " + item.price;
    }

    private String total() throws Exception {
        // The step lets the total view refresh after the last action before it is read.
        host.step();
        return ((TextView) app.findViewById(R.id.txtTotal)).getText().toString();
    }

    @Test
    public void tabsGetTheirTypeAndTableAndComeBackAfterARestart() throws Exception {
        openOrderScreen(false);
        app.findViewById(R.id.btnNewTab).performClick();
        // Without fastOrder the new tab asks for its type; the take-away choice needs no table.
        dialog("OrderType").findViewById(R.id.btnTakeaway).performClick();
        host.step();
        assertEquals(OrderType.COMMANDE_A_EMPORTER, order().type);
        tap("Desserts");
        tap("Tiramisu");

        app.findViewById(R.id.btnNewTab).performClick();
        dialog("OrderType").findViewById(R.id.btnOnTheSpot).performClick();
        View table = dialog("ChooseTable");
        // The first keypad entry is the table number and the second the number of covers, as the
        // later checks for table 4 and cutlery 2 show.
        press(table, "4");
        table.findViewById(R.id.btn_validate_table).performClick();
        press(table, "2");
        table.findViewById(R.id.btn_validate_table).performClick();
        host.step();
        tap("Desserts");
        tap("Panna cotta");
        assertEquals("Table 4", ((TextView) app.findViewById(R.id.flTable).findViewById(R.id.txtTable)).getText().toString());

        // A third tab, closed again, leaves no order behind.
        app.findViewById(R.id.btnNewTab).performClick();
        dialog("OrderType").findViewById(R.id.btnTakeaway).performClick();
        host.step();
        assertEquals(3, OrdersManager.orders.size());
        ViewGroup tabs = (ViewGroup) app.findViewById(R.id.tabs);
        // Closing the third tab must remove its empty order, taking the count from 3 back to 2.
        tabs.getChildAt(2).findViewById(R.id.btnClose).performClick();
        host.step();
        assertEquals(2, OrdersManager.orders.size());

        // The program is closed and its memory goes; it starts again from its launcher.
        restartToOrderScreen();
        tabs = (ViewGroup) app.findViewById(R.id.tabs);
        assertEquals(2, tabs.getChildCount());
        // Restored tabs are titled by their position, not by their type.
        assertEquals("Client A", ((TextView) tabs.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Client B", ((TextView) tabs.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
        Order takeaway = OrdersManager.getOrder(0);
        Order onTheSpot = OrdersManager.getOrder(1);
        assertEquals(OrderType.COMMANDE_A_EMPORTER, takeaway.type);
        assertEquals("Tiramisu", takeaway.items.get(0).name);
        assertEquals(OrderType.COMMANDE_SUR_PLACE, onTheSpot.type);
        assertEquals(4, onTheSpot.table);
        assertEquals(2, onTheSpot.cutlery);
        assertEquals("Panna cotta", onTheSpot.items.get(0).name);
    }

    @Test
    public void itemsFromTheCatalogueGoIntoTheBasket() throws Exception {
        View buy = buyReine();
        ViewGroup choices = (ViewGroup) buy.findViewById(R.id.optionChoicesGrid);
        assertEquals("Champignons", ((TextView) choices.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        choices.getChildAt(0).performClick();
        buy.findViewById(R.id.txtAdd).performClick();
        tap("Quatre fromages");
        tap("Quatre fromages");
        tap("Desserts");
        tap("Tiramisu");
        assertEquals(3, order().items.size());
        // Prices are in thousandths: 12000 + 2 × 12500 + 5000 = 42000, shown as "42.00 €". The
        // quantity-2 line keeps its unit price.
        assertEquals("1 Reine Champignons 12000", line(0));
        assertEquals("2 Quatre fromages 12500", line(1));
        assertEquals("1 Tiramisu 5000", line(2));
        assertEquals("42.00 €", total());

        tap("Article libre");
        View custom = dialog("CustomItem");
        ((EditText) custom.findViewById(R.id.editName)).setText("Café");
        custom.findViewById(R.id.btnAddCustomItem).performClick();
        host.step();
        // A custom item without a price is refused with a toast and nothing joins the basket.
        assertEquals("Veuillez remplir le champ 'Prix'.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, order().items.size());
        ((EditText) custom.findViewById(R.id.editPrice)).setText("1.50");
        custom.findViewById(R.id.btnAddCustomItem).performClick();
        // "1.50" is stored as 1500, and the total grows from 42.00 to 43.50.
        assertEquals("1 Café 1500", line(3));
        assertEquals("43.50 €", total());
    }

    @Test
    public void basketEditsGiveTheRightTotal() throws Exception {
        openOrderScreen(true);
        tap("Pizzas");
        tap("Quatre fromages");
        tap("Quatre fromages");
        tap("Desserts");
        tap("Tiramisu");
        // 2 × 12500 + 5000 = 30000, shown as 30.00.
        assertEquals("30.00 €", total());

        app.findViewById(R.id.btnDiscount).performClick();
        View discount = dialog("promotion");
        // A 10 % discount makes 30.00 into 27.00.
        press(discount, "1", "0");
        discount.findViewById(R.id.addDiscount).performClick();
        assertEquals("27.00 €", total());

        ListView list = (ListView) app.findViewById(R.id.listItems);
        // A long press on the Tiramisu row opens the price change for that line.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // Typing 6, 0, 0 and then the multiply key gives a unit price of 6000. The total becomes
        // (25000 + 6000) × 0.9 = 27900, or 27.90.
        press(dialog("ChangePrice"), "6", "0", "0", "multiply");
        assertEquals("1 Tiramisu 6000", line(1));
        assertEquals("27.90 €", total());

        // Removing the Tiramisu leaves 25000 × 0.9 = 22500, or 22.50, because the discount still
        // applies.
        list.getChildAt(1).findViewById(R.id.btnRemove).performClick();
        assertEquals(2, order().items.size());
        assertEquals("22.50 €", total());
    }

    @Test
    public void aReloadedLineWithItsOwnPriceTakesNoNewItem() throws Exception {
        openOrderScreen(false);
        app.findViewById(R.id.btnNewTab).performClick();
        dialog("OrderType").findViewById(R.id.btnTakeaway).performClick();
        host.step();
        tap("Desserts");
        tap("Tiramisu");
        ListView list = (ListView) app.findViewById(R.id.listItems);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The line now carries its own price, 6000 against the catalogue's 5000.
        press(dialog("ChangePrice"), "6", "0", "0", "multiply");
        assertEquals("1 Tiramisu 6000", line(0));

        // The program starts again and the tab comes back from its stored form.
        restartToOrderScreen();
        tap("Desserts");
        tap("Tiramisu");
        // After the restart, a new Tiramisu must start its own line at the catalogue price rather
        // than join the reloaded line. The total is 6000 + 5000 = 11000.
        assertEquals("1 Tiramisu 6000", line(0));
        assertEquals("1 Tiramisu 5000", line(1));
        assertEquals("11.00 €", total());
    }

    @Test
    public void aDeliveryOrderKeepsItsDeliveryPriceThroughAParcel() throws Exception {
        host = new Host(SplashScreen_.class);
        app = LoginTest.logIn(host, "restaurant", "caisse");
        Order delivery = new Order(OrderType.COMMANDE_A_LIVRER);
        delivery.deliveryPrice = 2500;
        Parcel parcel = Parcel.obtain();
        delivery.writeToParcel(parcel, 0);
        // The position goes back to the start so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertEquals(2500, Order.CREATOR.createFromParcel(parcel).deliveryPrice);
    }

    /** The option choice of that name in the buy dialog. */
    private View choice(View buy, String name) {
        ViewGroup choices = (ViewGroup) buy.findViewById(R.id.optionChoicesGrid);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (name.equals(((TextView) choices.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString())) {
                return choices.getChildAt(i);
            }
        }
        // Fails the test rather than returning null, so a renamed option shows up at once.
        throw new AssertionError("no choice " + name);
    }

    @Test
    public void itemsRemovedByATypeChangeLeaveTheTotal() throws Exception {
        // The water is not sold for take-away.
        editCatalogue("\"name\": \"Eau minérale\",", "\"name\": \"Eau minérale\", \"available_takeaway\": false,");
        openOrderScreen(true);
        app.findViewById(R.id.btnOnTheSpot).performClick();
        tap("Boissons");
        tap("Coca-Cola");
        View buy = dialog("buy");
        assertTrue(host.waitFor(() -> ((TextView) buy.findViewById(R.id.txtTotalPrice)).length() > 0, 5000));
        choice(buy, "50 cl").performClick();
        buy.findViewById(R.id.txtAdd).performClick();
        tap("Eau minérale");
        // The 50 cl Coca-Cola and the water together come to 5.50.
        assertEquals("5.50 €", total());

        app.findViewById(R.id.btnTakeaway).performClick();
        host.step();
        // Confirming the type change removes the water. The 50 cl Coca-Cola alone leaves 3.50 and
        // a single line, so the water was 2.00.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("3.50 €", total());
        assertEquals(1, order().items.size());
    }

    @Test
    public void anOptionTakesNoMoreChoicesThanItsMaximum() throws Exception {
        // Two supplements at most on a pizza.
        editCatalogue("\"name\": \"Suppléments\",", "\"name\": \"Suppléments\", \"max_items\": 2,");
        View buy = buyReine();
        choice(buy, "Champignons").performClick();
        choice(buy, "Olives").performClick();
        choice(buy, "Oeuf").performClick();
        buy.findViewById(R.id.txtAdd).performClick();
        host.step();
        // Three picks against a limit of two leave Oeuf and Olives, so the first pick,
        // Champignons, is dropped. The Reine with Champignons costs 12000, and Champignons adds
        // 1000 (13500 against 12500 in the edit test). That puts the base at 11000, and Oeuf with
        // Olives at 1500.
        assertEquals("1 Reine Oeuf, Olives 12500", line(0));
    }

    @Test
    public void aMenuWhoseSlotNamesAMissingCategoryStillOpens() throws Exception {
        // The menu's dessert slot names a category that the catalogue lacks.
        editCatalogue("{\"id\": \"3\", \"type\": 1}", "{\"id\": \"9\", \"type\": 1}");
        openOrderScreen(true);
        tap("Formules");
        tap("Formule pizza");
        View buy = dialog("buy");
        // Showing a price is the proof that the menu's dialog opened despite the missing category.
        assertTrue(host.waitFor(() -> ((TextView) buy.findViewById(R.id.txtTotalPrice)).length() > 0, 5000));
    }

    @Test
    public void aLineWithOptionsIsEditedInItsDialog() throws Exception {
        View buy = buyReine();
        choice(buy, "Oeuf").performClick();
        choice(buy, "Olives").performClick();
        buy.findViewById(R.id.txtAdd).performClick();
        host.step();

        ListView list = (ListView) app.findViewById(R.id.listItems);
        list.performItemClick(list.getChildAt(0), 0, 0);
        View edit = dialog("buy");
        // Reopening an existing line shows the same buy dialog in update mode, with the add button
        // reading "Mettre à jour".
        assertTrue(host.waitFor(() -> "Mettre à jour".equals(((TextView) edit.findViewById(R.id.txtAdd)).getText().toString()), 5000));
        assertEquals("12.50 €", ((TextView) edit.findViewById(R.id.txtTotalPrice)).getText().toString());
        // The line's chosen options come back already selected.
        assertTrue(choice(edit, "Oeuf").isSelected() && choice(edit, "Olives").isSelected());
        choice(edit, "Champignons").performClick();
        edit.findViewById(R.id.txtAdd).performClick();
        assertEquals(1, order().items.size());
        // Updating replaces the line instead of adding one, and Champignons' 1000 takes it from
        // 12500 to 13500.
        assertEquals("1 Reine Champignons, Oeuf, Olives 13500", line(0));
        assertEquals("13.50 €", total());
    }
}
