/*
 * Runs the payment screen of a sale. It takes the order total from an ItemsSelected bus event,
 * then records each payment into the payment adapter as it is entered by keypad, by a preset note
 * button or by a scanned restaurant ticket. A running remaining balance picks which panel of
 * viewAnimator is shown. Every addition or removal goes through offsetRemainingPrice and then
 * switchViews, so the balance label and the shown panel stay in step with the list. Finishing
 * splits the payments by type, trims whatever exceeds the total, and posts a CashedIn event on the
 * bus. Bus events arrive only between onStart and onStop.
 */
package com.fenrelia.digicaisse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.adapters.AdapterPayment;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketResto;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_payin)
public class FragmentPayin extends Fragment {

    /**
     * Child indices of viewAnimator chosen by switchViews; they must match the order of its
     * children in the layout.
     */
    private static final int REMAINING = 0;
    private static final int GIVEBACK = 1;
    private static final int FINISH = 2;

    /**
     * Set by setOrder; printCustomerTicket reads idLocal from it, so it must be set before that
     * button is used.
     */
    public Order order;
    /**
     * Host activity cast to Application in onCreate; its prefs decide which features the screen
     * shows.
     */
    private Application app;
    @Bean protected AdapterPayment adapterPayment;@ViewById
    protected EditText editValue;
    @ViewById protected ViewAnimator viewAnimator;
    @ViewById protected TextView txtTotalPrice;
    @ViewById protected EditText editTr;
    @ViewById protected ViewAnimator vaKeypadTr;
    @ViewById protected TextView txtGiveback;
    @ViewById protected TextView txtRemainingPrice;
    @ViewById protected TextView txtMoneyToGiveBack;
    @ViewById protected TextView txtOrderLabel;
    @ViewById protected TextView txtNumOrder;
    @ViewById protected View paymentTypeAvoir;
    @ViewById protected View paymentTypeTR;
    @ViewById protected View paymentTypeCredit;
    @ViewById protected ListView listPayments;
    @ViewById protected TextView txtFid;
    @ViewById protected View llRemaining;
    @ViewById protected View llGiveback;
    @ViewById protected View btnFinished;
    @ViewById protected View openDrawer;
    @ViewById protected ViewGroup llPaymentsTypes;
    @ViewById protected TextView inc5;
    @ViewById protected TextView inc10;
    @ViewById protected TextView inc20;
    @ViewById protected TextView inc50;
    @ViewById protected TextView inc100;
    @ViewById protected TextView inc200;
    @ViewById protected Keypad keypad;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<TicketResto, Integer> trDAO;

    @OrmLiteDao(helper = DBHelper.class)
    protected Dao<Client, Integer> clientsDAO;

    /**
     * Payment type view currently marked selected. It is made unclickable while selected, so
     * tapping it again does nothing, and it is restored when another type is chosen.
     */
    private View selectedPaymentView;
    /**
     * Numeric payment code read from the selected view's tag; every new payment entry is stored
     * under this code.
     */
    private int currentPaymentType;

    /**
     * Order total from the last ItemsSelected event; postEvent caps the counted payments at this
     * amount.
     */
    private long totalPrice;
    /**
     * Amount still owed: positive means more payment is needed, zero means paid exactly, and
     * negative is the overpaid amount to give back or turn into a credit note.
     */
    private long remainingPrice;
    private int paymentTypeToSelect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Application) getActivity();
    }

    /**
     * Runs once views are bound. Clicking the first payment type child selects a default type
     * through changePaymentType; remainingPrice is still zero then, so no amount is prefilled. The
     * cash drawer button is hidden unless the drawer preference is on and the current user may
     * open it.
     */
    @AfterViews
    protected void init() {
        inc5.setText("5" + Price.CURRENCY);
        inc10.setText("10" + Price.CURRENCY);
        inc20.setText("20" + Price.CURRENCY);
        inc50.setText("50" + Price.CURRENCY);
        inc100.setText("100" + Price.CURRENCY);
        inc200.setText("200" + Price.CURRENCY);

        listPayments.setAdapter(adapterPayment);

        llPaymentsTypes.getChildAt(0).performClick();

        Application app = (Application) getActivity();
        if (!app.prefs.hasCashDrawer().get() || !State.currentUserCanOpenCashDrawer) {
            openDrawer.setVisibility(View.GONE);
        }

        if (app.prefs.invertBackspace().get()) {
            keypad.invertBackspace();
        }

        if (app.prefs.miniPC().get()) {
            editValue.setFocusable(true);
            editValue.setFocusableInTouchMode(true);
            // In this mode the value field takes focus so a physical keyboard can type amounts. On
            // key release of either accepted key code it adds the payment and keeps focus on the
            // field for the next entry; returning false for other keys lets them reach the field
            // normally.
            editValue.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP && (keyCode == 66 || keyCode == 160))
                    {
                        addPayment();
                        editValue.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering while started lets the keypad and item selection events reach the onEvent
        // methods; unregistering in onStop stops updates to the views of a stopped fragment.
        Bus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts the cursor back in the value field each time the screen resumes, so typed amounts
        // land there.
        if (app.prefs.miniPC().get()) {
            editValue.requestFocus();
        }
    }

    @Override
    public void onStop() {
        Bus.unregister(this);
        super.onStop();
    }

    /**
     * Only the restaurant ticket and credit note types are mapped to views; any other value leaves
     * the selection unchanged.
     */
    public void selectPaymentType(Payment paymentTypeToSelect) {
        if (paymentTypeToSelect == Payment.RESTO_TICKET) {
            changePaymentType(paymentTypeTR);
        } else if(paymentTypeToSelect == Payment.AVOIR){
            changePaymentType(paymentTypeAvoir);
        }
    }

    /**
     * Selects the tapped type and records its code from the view tag, which must parse as an
     * integer. With the restaurant ticket display preference on, picking that type shows the scan
     * panel (child 1 of vaKeypadTr) and returns early, leaving the keypad value untouched; any
     * other type brings back the keypad. For card, cheque and credit, the whole positive remaining
     * balance is prefilled, so one tap on add settles it. Cash and the other types start empty.
     */
    @Click({R.id.paymentTypeCash, R.id.paymentTypeCB, R.id.paymentTypeTR, R.id.paymentTypeAvoir, R.id.paymentTypeCheck, R.id.paymentTypeCredit})
    protected void changePaymentType(View view) {

        if (selectedPaymentView != null) {
            selectedPaymentView.setSelected(false);
            selectedPaymentView.setClickable(true);
        }

        view.setSelected(true);
        view.setClickable(false);

        selectedPaymentView = view;
        currentPaymentType = Integer.parseInt(view.getTag().toString());

        if (app.prefs.displayTR().get()) {
            if (Integer.parseInt(view.getTag().toString()) == Payment.RESTO_TICKET.code) {
                vaKeypadTr.setDisplayedChild(1);
                editTr.requestFocus();
                Utils.hideKeyboard(app);
                return;
            } else {
                vaKeypadTr.setDisplayedChild(0);
            }
        }

        keypad.resetValue();

        if (currentPaymentType == Payment.CREDIT_CARD.code && remainingPrice > 0) {
            editValue.setText(Price.format(remainingPrice));
        } else if (currentPaymentType == Payment.CHEQUE.code && remainingPrice > 0) {
            editValue.setText(Price.format(remainingPrice));
        } else if (currentPaymentType == Payment.CREDIT.code && remainingPrice > 0) {
            editValue.setText(Price.format(remainingPrice));
        }
    }

    /**
     * Each preset button carries its amount string in its tag. That amount is added at once as a
     * payment of the current type, without going through the value field.
     */
    @Click({R.id.inc5, R.id.inc10, R.id.inc20, R.id.inc50, R.id.inc100, R.id.inc200})
    protected void inc(View view) {
        addPayment((String)view.getTag());
    }

    @Click(R.id.openDrawer)
    protected void openDrawer() {
        PrinterHelper.openCashDrawer();
    }

    @Click(R.id.printCustomerTicket)
    protected void printCustomerTicket() {
        PrinterHelper.printCustomerTicket(order.idLocal, order, 1, -1L, PrinterHelper.HAS_CASH_DRAWER, true, false);
    }

    /**
     * Ignores an empty field. A trailing comma is dropped before parsing, so "12," is added as
     * "12".
     */
    @Click(R.id.btnAddPayment)
    protected void addPayment() {

        if (editValue.length() != 0) {

            String str = editValue.getText().toString();

            if (str.charAt(str.length() - 1) == ',') {
                str = str.substring(0, str.length() - 1);
            }

            addPayment(str);
        }
    }

    /**
     * Parses the amount with Price.get, appends it under the current type, lowers the balance by
     * it, clears the keypad and picks the panel. Example: with 30 remaining, adding 50 leaves -20,
     * so switchViews shows the give-back panel with 20.
     */
    private void addPayment(String str) {
        long value = Price.get(str);
        adapterPayment.add(currentPaymentType, value);

        offsetRemainingPrice(-value);

        keypad.resetValue();
        switchViews();
    }

    /**
     * Tapping a listed payment removes it and adds its value back to the balance. This can move
     * the screen from the give-back or finish panel back to the remaining panel.
     */
    @ItemClick(R.id.listPayments)
    protected void removePayment(int position) {
        AdapterPayment.PaymentEntry payment = adapterPayment.remove(position);

        offsetRemainingPrice(payment.value);
        switchViews();
    }

    /**
     * Apart from the reset in onEvent, this is the only place remainingPrice changes, and it
     * always refreshes the remaining label.
     */
    private void offsetRemainingPrice(long offset) {
        remainingPrice += offset;
        txtRemainingPrice.setText(Price.formatWithSymbol2(remainingPrice));
    }

    /**
     * Chooses the panel from the sign of the balance. When the customer has overpaid, the label
     * depends on whether the adapter asks for a credit note instead of change, and the amount
     * shown is the negated balance; for example, -20 shows 20.
     */
    private void switchViews() {
        if (remainingPrice > 0) {
            viewAnimator.setDisplayedChild(REMAINING);
        } else if (remainingPrice == 0) {
            viewAnimator.setDisplayedChild(FINISH);
        } else {
            viewAnimator.setDisplayedChild(GIVEBACK);

            if (adapterPayment.shouldPrintCreditNote())
                txtGiveback.setText("Imprimer avoir: ");
            else
                txtGiveback.setText("A rendre: ");

            txtMoneyToGiveBack.setText(Price.formatWithSymbol2(-remainingPrice));
        }
    }

    /**
     * An idLocal of -1 marks an order without a local number, which gets a label instead of a
     * number. The credit payment type is shown only when the credit module is on and the order's
     * client exists and is flagged pro. Nothing here hides it again, and a failed lookup leaves it
     * as it was.
     */
    public void setOrder(Order order) {
        this.order = order;

        if (order.idLocal != -1) {
            txtNumOrder.setText(String.valueOf(order.idLocal));
        } else {
            txtOrderLabel.setText("Nouvelle commande");
        }

        if (app.prefs.moduleCredit().get()) {
            if (order.idClient != -1) {
                try {
                    Client client = clientsDAO.queryForId(order.idClient);
                    if (client != null) {
                        if (client.isPro)
                            paymentTypeCredit.setVisibility(View.VISIBLE);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both the finish button and the give-back panel end the payment. A credit note amount is
     * passed only when the customer overpaid and the adapter asks for one; otherwise it is 0.
     */
    @Click({R.id.btnFinished, R.id.llGiveback})
    protected void finish() {
        if (remainingPrice < 0 && adapterPayment.shouldPrintCreditNote())
            postEvent(-remainingPrice);
        else {
            postEvent(0);
        }
    }

    /**
     * Walks payments in list order, adding each to a running total. The payment that takes the
     * total past totalPrice is counted only up to totalPrice and the loop stops, so later entries
     * are ignored. Example: total 100, cash 60 then card 70 gives cash 60 and card 70 - 30 = 40,
     * summing to 100. The last event value is the overpaid amount, here 30.
     */
    private void postEvent(long avoirToPrint) {
        long cb = 0;
        long cash = 0;
        long tr = 0;
        long avoir = 0;
        long check = 0;
        long credit = 0;

        long localTotal = 0;
        for (AdapterPayment.PaymentEntry payment : adapterPayment.payments) {
            long value = payment.value;
            localTotal += value;

            // Only count the part of the payment that covers the total
            if (localTotal > totalPrice)
                value -= localTotal - totalPrice;

            switch (Payment.get(payment.type)) {
                case CREDIT_CARD:
                    cb += value;
                    break;
                case CASH:
                    cash += value;
                    break;
                case RESTO_TICKET:
                    tr += value;
                    break;
                case AVOIR:
                    avoir += value;
                    break;
                case CHEQUE:
                    check += value;
                    break;
                case CREDIT:
                    credit += value;
                    break;
            }

            if (localTotal > totalPrice)
                break;
        }

        Bus.post(new Events.CashedIn(cb, cash, tr, avoir, check, credit, avoirToPrint, -remainingPrice));
    }

    /**
     * Mirrors the keypad's value into the value field after each key press.
     */
    public void onEvent(Keypad.ValueChanged event) {
        editValue.setText(event.newValue);
    }

    /**
     * A new item selection resets the screen. The balance restarts at the full total through
     * offsetRemainingPrice, so its label updates, and earlier payments are cleared.
     */
    public void onEvent(Events.ItemsSelected event) {
        totalPrice = event.total;
        txtTotalPrice.setText(Price.formatWithSymbol2(totalPrice));

        remainingPrice = 0;
        offsetRemainingPrice(totalPrice);
        adapterPayment.clear();
        switchViews();
    }

    /**
     * Clears the field first, so a rejected scan never stays in it. The code must be exactly 24
     * digits and must not already be in the ticket table; a failed query or insert is logged and
     * adds nothing. The ticket is stored before its amount is added, so a ticket that could not be
     * saved never counts as payment.
     */
    @EditorAction(R.id.editTr)
    protected void parseTr(TextView tv, int actionId, KeyEvent keyEvent) {
        String num = editTr.getText().toString();
        editTr.setText("");

        if (num.length() != 24) {
            Popup.toast("Ticket Restaurant non reconnu");
            return;
        }

        for (char c : num.toCharArray())
            if (!Character.isDigit(c)) {
                Popup.toast("Ticket Restaurant non reconnu");
                return;
            }

        try {
            if (trDAO.queryBuilder().where().eq("num", num).countOf() != 0) {
                Popup.toast("Ce ticket restaurant existe déjà dans la base de donnée.");
                return;
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
            return;
        }

        TicketResto tr = TicketResto.parse(num);

        try {
            trDAO.create(tr);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
            return;
        }

        addPayment(Price.format(tr.amount));

        // Focus returns to the field so the next ticket can be scanned right away.
        editTr.setText("");
        editTr.requestFocus();
    }

    /**
     * Leaves the scan panel for the keypad while keeping the restaurant ticket type selected, so
     * amounts typed by hand are recorded as tickets. The selection is set directly because
     * changePaymentType would reopen the scan panel when the ticket display preference is on.
     */
    @Click(R.id.btnSwitchToManual)
    protected void switchToManual() {
        vaKeypadTr.setDisplayedChild(0);

        if (selectedPaymentView != null) {
            selectedPaymentView.setSelected(false);
            selectedPaymentView.setClickable(true);
        }

        paymentTypeTR.setSelected(true);
        paymentTypeTR.setClickable(false);

        selectedPaymentView = paymentTypeTR;
        currentPaymentType = Payment.RESTO_TICKET.code;

        keypad.resetValue();
    }

    /**
     * Shows the loyalty message only for a positive count, with singular or plural wording; a
     * count of zero leaves the label as it was.
     */
    public void setNumBaguettesOffertes(int numBaguettesOffertes) {
        if (numBaguettesOffertes > 0) {
            txtFid.setText("Avec la fidélité, " + numBaguettesOffertes + " baguette" + (numBaguettesOffertes > 1 ? "s sont offertes" : " est offerte") + " au client.");
            txtFid.setVisibility(View.VISIBLE);
        }
    }
}
