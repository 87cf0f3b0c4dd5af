/*
 * Subclass that the builder creates, carrying the wiring behind DialogPayin's annotations.
 * builder() collects arguments in a Bundle under the ARG keys. onCreate copies them into the
 * fields and restores the saved payment totals before the parent's onCreate runs, and
 * onSaveInstanceState writes those totals back under matching keys. onCreateView keeps the content
 * view so that findViewById can search it until onDestroyView clears it.
 */
package com.fenrelia.digicaisse;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrelia.digicaisse.basket.Order;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DialogPayin_ extends DialogPayin implements HasViews {

    public static final String PAYMENT_TYPE_TO_SELECT_ARG = "paymentTypeToSelect";
    public static final String CALLBACK_ARG = "callback";
    public static final String NUM_BAGUETTES_OFFERTES_ARG = "numBaguettesOffertes";
    public static final String SINGLE_PAYMENT_ARG = "singlePayment";
    public static final String PRICE_OF_ONE_ARG = "priceOfOne";
    public static final String ORDER_ARG = "order";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier current while it is being created, and
        // the previous one is put back afterwards, so other objects' notifiers are left as they
        // were.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the arguments and the restored totals are already in the
        // fields when the parent's lifecycle uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before the view is created and after it is destroyed.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the parent supplies no view, the dialog_payin layout is inflated without
            // attaching it, because the caller adds the returned view to container.
            contentView_ = inflater.inflate(R.layout.dialog_payin, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so listeners registered with the notifier are
        // told about views that are already set up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Missing arguments or missing keys leave fields at their defaults: null, 0 or false.
        if (args_ != null) {
            if (args_.containsKey(PAYMENT_TYPE_TO_SELECT_ARG)) {
                paymentTypeToSelect = ((Payment) args_.getSerializable(PAYMENT_TYPE_TO_SELECT_ARG));
            }
            if (args_.containsKey(CALLBACK_ARG)) {
                callback = ((ResultReceiver) args_.getParcelable(CALLBACK_ARG));
            }
            if (args_.containsKey(NUM_BAGUETTES_OFFERTES_ARG)) {
                numBaguettesOffertes = args_.getInt(NUM_BAGUETTES_OFFERTES_ARG);
            }
            if (args_.containsKey(SINGLE_PAYMENT_ARG)) {
                singlePayment = args_.getBoolean(SINGLE_PAYMENT_ARG);
            }
            if (args_.containsKey(PRICE_OF_ONE_ARG)) {
                priceOfOne = args_.getLong(PRICE_OF_ONE_ARG);
            }
            if (args_.containsKey(ORDER_ARG)) {
                order = ((Order) args_.getParcelable(ORDER_ARG));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // These keys must match restoreSavedInstanceState_; this Bundle is separate from the one
        // sent through callback.
        bundle_.putLong("cash", cash);
        bundle_.putLong("tr", tr);
        bundle_.putLong("check", check);
        bundle_.putLong("avoir", avoir);
        bundle_.putLong("giveBack", giveBack);
        bundle_.putLong("credit", credit);
        bundle_.putLong("cb", cb);
        bundle_.putLong("avoirToPrint", avoirToPrint);
        bundle_.putBoolean("deliveryAdded", deliveryAdded);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is no saved state, and the totals keep their zero defaults.
        if (savedInstanceState != null) {
            cash = savedInstanceState.getLong("cash");
            tr = savedInstanceState.getLong("tr");
            check = savedInstanceState.getLong("check");
            avoir = savedInstanceState.getLong("avoir");
            giveBack = savedInstanceState.getLong("giveBack");
            credit = savedInstanceState.getLong("credit");
            cb = savedInstanceState.getLong("cb");
            avoirToPrint = savedInstanceState.getLong("avoirToPrint");
            deliveryAdded = savedInstanceState.getBoolean("deliveryAdded");
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, DialogPayin> {


        @Override
        public DialogPayin build() {
            // Creates the subclass rather than DialogPayin, so that argument injection and state
            // saving take effect.
            DialogPayin_ fragment_ = new DialogPayin_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter stores its value in the shared args Bundle and returns the builder for
         * chaining; injectFragmentArguments_ reads the values back with the same keys.
         */
        public FragmentBuilder_ paymentTypeToSelect(Payment paymentTypeToSelect) {
            args.putSerializable(PAYMENT_TYPE_TO_SELECT_ARG, paymentTypeToSelect);
            return this;
        }

        public FragmentBuilder_ callback(ResultReceiver callback) {
            args.putParcelable(CALLBACK_ARG, callback);
            return this;
        }

        public FragmentBuilder_ numBaguettesOffertes(int numBaguettesOffertes) {
            args.putInt(NUM_BAGUETTES_OFFERTES_ARG, numBaguettesOffertes);
            return this;
        }

        public FragmentBuilder_ singlePayment(boolean singlePayment) {
            args.putBoolean(SINGLE_PAYMENT_ARG, singlePayment);
            return this;
        }

        public FragmentBuilder_ priceOfOne(long priceOfOne) {
            args.putLong(PRICE_OF_ONE_ARG, priceOfOne);
            return this;
        }

        public FragmentBuilder_ order(Order order) {
            args.putParcelable(ORDER_ARG, order);
            return this;
        }
    }
}
