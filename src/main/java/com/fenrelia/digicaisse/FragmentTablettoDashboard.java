/*
 * Shows the tablet dashboard, from which the user starts an on-the-spot order, a takeaway order,
 * or opens the list of current orders. Each new order is created through OrdersManager with a free
 * client number and opened in the order fragment under the tag "Order". An on-the-spot order goes
 * in two steps: a table dialog is pushed, and its selection comes back as a bus event handled by
 * onEvent. The fragment stays registered on the bus from onCreate to onDestroy so both the table
 * and authentication events reach it.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.Actionbar;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Fragments;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Utils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_tabletto_dashboard)
public class FragmentTablettoDashboard extends Fragment {

    protected Application app;
    private TextView txtTile;
    private ImageView settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();

        txtTile = (TextView) View.inflate(app, R.layout.actionbar_title, null);
        txtTile.setText("TABLETTO");

        Bus.register(this);

        // The settings button is 64 dp wide with 10 dp vertical padding and an 8 dp right margin,
        // converted to pixels for this device.
        int padding = Utils.dpToPx(app, 10);
        int deleteWidth = Utils.dpToPx(app, 64);
        settings = new ImageView(app);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deleteWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        params.rightMargin = Utils.dpToPx(app, 8);
        settings.setLayoutParams(params);
        settings.setPadding(0, padding, 0, padding);
        settings.setImageResource(R.drawable.settings);
        settings.setOnClickListener(v -> Fragments.replace("Settings_"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a local web service enabled, data is fetched again each time the view is created.
        if (app.prefs.useLocalWebservice().get())
            app.fetch();

        // The settings button is offered only to admin users; others get an empty right slot.
        // Returning null leaves layout inflation to the @EFragment annotation.
        Bus.post(new Actionbar.Events.SetAll(Actionbar.EMPTY, txtTile, State.currentUserIsAdmin ? settings : Actionbar.EMPTY));
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with registering in onCreate so the bus stops delivering events
        // to a destroyed fragment.
        Bus.unregister(this);
        super.onDestroy();
    }

    ////////////////////
    /// TABLETTO GUI //
    //////////////////

    @Click(R.id.newOrderOnTheSpot)
    protected void newOrderOnTheSpot() {
        // The order is created only later, when the dialog's TableSelected event arrives.
        Fragments.push(new DialogChooseTableTabletto_());
    }

    @Click(R.id.newOrderTakeaway)
    protected void newOrderTakeaway() {
        final Order order = OrdersManager.newOrder(OrdersManager.getFreeClientNumber(), OrderType.COMMANDE_A_EMPORTER);
        Fragments.replace(FragmentOrder_.builder()
                .order(order)
                .isUpdate(false)
                .build(), "Order");
    }

    @Click(R.id.currentOrders)
    protected void currentOrders() {
        Fragments.replace("CurrentOrders_");
    }

    ///////////////
    /// EVENTS //
    /////////////

    public void onEvent(DialogChooseTableTabletto.TableSelected event) {
        // The table and cutlery count come from the dialog's selection and are stored on the new
        // order before it is opened.
        final Order order = OrdersManager.newOrder(OrdersManager.getFreeClientNumber(), OrderType.COMMANDE_SUR_PLACE);
        order.table = event.table;
        order.cutlery = event.cutlery;

        Fragments.replace(FragmentOrder_.builder()
                .order(order)
                .isUpdate(false)
                .build(), "Order");
    }

    // re-post the action bar so the settings button follows the authenticated user's admin rights
    public void onEvent(FragmentAuthenticate.AuthenticatedEvent event) {
        Bus.post(new Actionbar.Events.SetAll(Actionbar.EMPTY, txtTile, State.currentUserIsAdmin ? settings : Actionbar.EMPTY));
    }


}
