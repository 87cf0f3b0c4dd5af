/*
 * Subclass of FragmentPayin that supplies what its annotations describe. In onCreate it creates
 * the payment adapter and both DAOs; it then inflates the payment layout, binds every annotated
 * view field, and attaches click, item and editor listeners that forward to the parent's handlers.
 * Binding goes through an OnViewChangedNotifier: onCreate registers this fragment with its own
 * notifier, and onViewCreated fires it, which runs onViewChanged and finally the parent's init.
 * The database helper taken in init_ is released in onDestroy.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.fenrelia.digicaisse.adapters.AdapterPayment_;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.TicketResto;

import java.sql.SQLException;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentPayin_
    extends FragmentPayin
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view of the layout; it is null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private DBHelper dBHelper_;

    /**
     * The notifier is swapped in only around init_, so the listener registration inside it lands
     * on this fragment's notifier; the previous notifier is restored afterwards. init_ runs before
     * the parent onCreate, so the adapter and DAOs exist before the parent code runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Lets onViewChanged look up views in the inflated layout; before the view exists, or after it
     * is destroyed, it returns null.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    /**
     * Uses the parent's view if it made one; otherwise it inflates the payment layout without
     * attaching it to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_payin, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference stops lookups from finding views of a destroyed layout.
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Each DAO is created in its own try, so a failure for one is only logged, leaves that field
     * null and does not stop the other.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapterPayment = AdapterPayment_.getInstance_(getActivity());
        dBHelper_ = ((DBHelper) OpenHelperManager.getHelper(getActivity(), DBHelper.class));
        try {
            trDAO = dBHelper_.getDao(TicketResto.class);
        } catch (SQLException e) {
            Log.e("FragmentPayin_", "Could not create DAO trDAO", e);
        }
        try {
            clientsDAO = dBHelper_.getDao(Client.class);
        } catch (SQLException e) {
            Log.e("FragmentPayin_", "Could not create DAO clientsDAO", e);
        }
    }

    /**
     * Firing the notifier here, once the view exists, is what binds the fields and runs init.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Binds each field from the layout by id; an id missing from the layout leaves that field
     * null. Listeners are then attached only to views that exist, and each forwards to the
     * matching parent handler.
     */
    public void onViewChanged(HasViews hasViews) {
        listPayments = ((ListView) hasViews.findViewById(R.id.listPayments));
        inc10 = ((TextView) hasViews.findViewById(R.id.inc10));
        inc20 = ((TextView) hasViews.findViewById(R.id.inc20));
        paymentTypeTR = (hasViews.findViewById(R.id.paymentTypeTR));
        inc200 = ((TextView) hasViews.findViewById(R.id.inc200));
        txtTotalPrice = ((TextView) hasViews.findViewById(R.id.txtTotalPrice));
        txtOrderLabel = ((TextView) hasViews.findViewById(R.id.txtOrderLabel));
        llPaymentsTypes = ((ViewGroup) hasViews.findViewById(R.id.llPaymentsTypes));
        editValue = ((EditText) hasViews.findViewById(R.id.editValue));
        inc5 = ((TextView) hasViews.findViewById(R.id.inc5));
        inc50 = ((TextView) hasViews.findViewById(R.id.inc50));
        txtMoneyToGiveBack = ((TextView) hasViews.findViewById(R.id.txtMoneyToGiveBack));
        inc100 = ((TextView) hasViews.findViewById(R.id.inc100));
        txtRemainingPrice = ((TextView) hasViews.findViewById(R.id.txtRemainingPrice));
        editTr = ((EditText) hasViews.findViewById(R.id.editTr));
        vaKeypadTr = ((ViewAnimator) hasViews.findViewById(R.id.vaKeypadTr));
        paymentTypeCredit = (hasViews.findViewById(R.id.paymentTypeCredit));
        txtNumOrder = ((TextView) hasViews.findViewById(R.id.txtNumOrder));
        viewAnimator = ((ViewAnimator) hasViews.findViewById(R.id.viewAnimator));
        openDrawer = (hasViews.findViewById(R.id.openDrawer));
        llRemaining = (hasViews.findViewById(R.id.llRemaining));
        llGiveback = (hasViews.findViewById(R.id.llGiveback));
        btnFinished = (hasViews.findViewById(R.id.btnFinished));
        keypad = ((Keypad) hasViews.findViewById(R.id.keypad));
        paymentTypeAvoir = (hasViews.findViewById(R.id.paymentTypeAvoir));
        txtGiveback = ((TextView) hasViews.findViewById(R.id.txtGiveback));
        txtFid = ((TextView) hasViews.findViewById(R.id.txtFid));
        {
            // Views without a field are looked up once, only to attach their listener.
            View view = hasViews.findViewById(R.id.printCustomerTicket);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        FragmentPayin_.this.printCustomerTicket();
                    }

                }
                );
            }
        }
        // The give-back panel and the finish button both end the payment through finish.
        if (llGiveback!= null) {
            llGiveback.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.finish();
                }

            }
            );
        }
        if (btnFinished!= null) {
            btnFinished.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.finish();
                }

            }
            );
        }
        {
            View view = hasViews.findViewById(R.id.btnAddPayment);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        FragmentPayin_.this.addPayment();
                    }

                }
                );
            }
        }
        if (openDrawer!= null) {
            openDrawer.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.openDrawer();
                }

            }
            );
        }
        // Each preset button passes itself, so inc can read the amount from its tag.
        if (inc5!= null) {
            inc5.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.inc(view);
                }

            }
            );
        }
        if (inc10!= null) {
            inc10.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.inc(view);
                }

            }
            );
        }
        if (inc20!= null) {
            inc20.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.inc(view);
                }

            }
            );
        }
        if (inc50!= null) {
            inc50.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.inc(view);
                }

            }
            );
        }
        if (inc100!= null) {
            inc100.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.inc(view);
                }

            }
            );
        }
        if (inc200!= null) {
            inc200.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.inc(view);
                }

            }
            );
        }
        {
            View view = hasViews.findViewById(R.id.btnSwitchToManual);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        FragmentPayin_.this.switchToManual();
                    }

                }
                );
            }
        }
        {
            // All six payment type views call changePaymentType with the tapped view, whose tag
            // holds the type code.
            View view = hasViews.findViewById(R.id.paymentTypeCash);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        FragmentPayin_.this.changePaymentType(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.paymentTypeCB);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        FragmentPayin_.this.changePaymentType(view);
                    }

                }
                );
            }
        }
        if (paymentTypeTR!= null) {
            paymentTypeTR.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.changePaymentType(view);
                }

            }
            );
        }
        if (paymentTypeAvoir!= null) {
            paymentTypeAvoir.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.changePaymentType(view);
                }

            }
            );
        }
        {
            View view = hasViews.findViewById(R.id.paymentTypeCheck);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        FragmentPayin_.this.changePaymentType(view);
                    }

                }
                );
            }
        }
        if (paymentTypeCredit!= null) {
            paymentTypeCredit.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    FragmentPayin_.this.changePaymentType(view);
                }

            }
            );
        }
        // Item clicks pass the row position, which removePayment uses as the index into the
        // adapter.
        if (listPayments!= null) {
            listPayments.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    FragmentPayin_.this.removePayment(i);
                }

            }
            );
        }
        // Any editor action on the ticket field triggers parsing, and returning true marks the
        // action as handled.
        if (editTr!= null) {
            editTr.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    FragmentPayin_.this.parseTr(textView, i, keyEvent);
                    return true;
                }

            }
            );
        }
        // init runs last because it needs every field bound, and its performClick on the first
        // payment type selects it only because the click listeners are already attached.
        init();
    }

    @Override
    public void onDestroy() {
        // Releases the helper obtained in init_, so each instance pairs one get with one release.
        OpenHelperManager.releaseHelper();
        dBHelper_ = null;
        super.onDestroy();
    }

    /**
     * Builder returned by builder(). Its build creates this subclass rather than the bare parent,
     * so the binding above takes place, and it attaches the collected arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, FragmentPayin>
    {


        @Override
        public FragmentPayin build() {
            FragmentPayin_ fragment_ = new FragmentPayin_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
