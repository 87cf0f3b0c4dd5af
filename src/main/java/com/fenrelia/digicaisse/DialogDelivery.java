/*
 * Collects the delivery choices for an order and hands them on as an event rather than saving
 * anything itself. init fills the payment spinner with names in enum order and preselects the
 * order's payment. It fills the delay spinner from a resource array. It fills the delivery-guy
 * spinner from the employee table, unless the delivery-services preference hides that row.
 * validate maps the spinner positions back to a Payment and a delay in seconds. It takes the
 * delivery guy from the order or the spinner, by the same preference, then posts the event and
 * closes.
 */
package com.fenrelia.digicaisse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Employee;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntArrayRes;

/**
 * Confirms a new delivery order: payment type, ready delay and delivery guy, posted as
 * DeliveryConfirmed for the basket to save the order.
 */
@EFragment(R.layout.dialog_delivery)
public class DialogDelivery extends BaseDialogFragment {

    /**
     * The dialog reads totalPrice, payment and, with delivery services, deliveryGuy from this
     * order, and never changes it.
     */
    @FragmentArg protected Order order;

    @ViewById protected TextView txtTotal;
    @ViewById protected Spinner spinPayment, spinWhen, spinDeliveryGuy;
    @ViewById protected View llDeliveryGuy;

    /**
     * Delays in seconds, parallel with R.array.cookingTime.
     */
    @IntArrayRes protected int[] timeOffsets;

    @OrmLiteDao(helper = DBHelper.class) protected Dao<Employee, Integer> employeeDAO;

    private Application app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Livraison");
        return dialog;
    }

    @AfterViews
    protected void init() {
        txtTotal.setText(Price.formatWithSymbol2(order.totalPrice));

        // Positions follow Payment.values().
        Payment[] payments = Payment.values();
        String[] paymentNames = new String[payments.length];
        for (int i = 0; i < payments.length; i++) {
            paymentNames[i] = payments[i].shortName;
        }
        spinPayment.setAdapter(spinnerAdapter(paymentNames));
        // Preselects the order's current payment, so validating without touching this spinner
        // keeps it unchanged.
        spinPayment.setSelection(order.payment.ordinal());

        // Labels come from R.array.cookingTime, and validate reads the seconds at the same
        // position from timeOffsets. Both arrays must keep the same length and order; a shorter
        // timeOffsets throws in validate.
        ArrayAdapter<CharSequence> delays = ArrayAdapter.createFromResource(app, R.array.cookingTime, android.R.layout.simple_spinner_item);
        delays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinWhen.setAdapter(delays);

        // With delivery services, the service picked with the order type is kept as the delivery
        // guy.
        if (app.prefs.displayDeliveryOrdersServices().get()) {
            llDeliveryGuy.setVisibility(View.GONE);
        } else {
            try {
                // Only employees whose type equals the delivery-guy value are listed, in query
                // order. An empty result gives an empty spinner.
                List<Employee> deliveryGuys = employeeDAO.queryForEq(Employee.TYPE_FIELD, Employee.DELIVERY_GUY);
                String[] names = new String[deliveryGuys.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = deliveryGuys.get(i).name;
                }
                spinDeliveryGuy.setAdapter(spinnerAdapter(names));
            } catch (SQLException e) {
                // After a database error the spinner has no adapter, so validate reads a null
                // delivery guy.
                e.printStackTrace();
            }
        }
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Click(R.id.btnValidate)
    protected void validate() {
        Payment payment = Payment.values()[spinPayment.getSelectedItemPosition()];
        int when = timeOffsets[spinWhen.getSelectedItemPosition()];
        // Null when no delivery guy exists.
        String deliveryGuy = app.prefs.displayDeliveryOrdersServices().get() ? order.deliveryGuy : (String) spinDeliveryGuy.getSelectedItem();
        // The event carries only the payment, the delay and the delivery guy, not the order
        // itself.
        Bus.post(new Events.DeliveryConfirmed(payment, when, deliveryGuy));
        dismiss();
    }
}
