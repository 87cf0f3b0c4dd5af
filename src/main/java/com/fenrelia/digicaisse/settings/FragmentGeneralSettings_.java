/*
 * Wraps FragmentGeneralSettings so its settings screen gets preferences, resource arrays and bound
 * widgets without any code in the base class doing the lookups. During onCreate, init_ fills the
 * preference and array fields and registers this fragment on its own notifier. onCreateView keeps
 * the root view in contentView_, and onViewCreated fires that notifier. This makes onViewChanged
 * look up every widget through findViewById and then call init(). The static builder returns
 * instances of this subclass carrying the builder's arguments.
 */
package com.fenrelia.digicaisse.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FragmentGeneralSettings_ extends FragmentGeneralSettings
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view of the fragment, set in onCreateView and cleared in onDestroyView; findViewById
     * depends on it.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FragmentGeneralSettings_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The notifier is static and swapped in, so the registration inside init_ lands on this
        // fragment's own notifier; the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs and the resource arrays are already filled when the
        // base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView, so widget lookups made outside
        // that window yield null fields.
        return contentView_ != null ? contentView_.findViewById(id) : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_general_settings when the base class builds no view.
        // Passing false leaves attaching the view to the container to the fragment framework.
        if(contentView_ == null)
            contentView_ = inflater.inflate(R.layout.fragment_general_settings, container, false);
        return contentView_;
    }

    public void onDestroyView()
    {
        // Dropping the reference keeps the old view tree from being held past its lifetime and
        // makes findViewById return null until the next onCreateView.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState)
    {
        // Settings_ is built from the activity, so this needs the fragment to be attached when
        // onCreate runs.
        prefs = new Settings_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        symbols = resources_.getStringArray(R.array.symbols);
        sortTypeValues = resources_.getStringArray(R.array.sortType);
        decimals = resources_.getStringArray(R.array.decimals);
        lockTimeValues = resources_.getIntArray(R.array.lockTimeValues);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the view exists, so onViewChanged can resolve every id against
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        // Each lookup yields null if the id is absent from the layout. A widget of a different
        // type throws ClassCastException here.
        cbInvertBackspace = (CheckBox)hasViews.findViewById(R.id.cbInvertBackspace);
        spinDefaultOrderType = (Spinner)hasViews.findViewById(R.id.spinDefaultOrderType);
        cbFastAddMode = (CheckBox)hasViews.findViewById(R.id.cbFastAddMode);
        cbMenusBefore = (CheckBox)hasViews.findViewById(R.id.cbMenusBefore);
        cbNoOnTheSpot = (CheckBox)hasViews.findViewById(R.id.cbNoOnTheSpot);
        cbDisplayBonDeCommande = (CheckBox)hasViews.findViewById(R.id.cbDisplayBonDeCommande);
        cbScreenRatio4by3 = (CheckBox)hasViews.findViewById(R.id.cbScreenRatio4by3);
        cbScreenRatio3by2 = (CheckBox)hasViews.findViewById(R.id.cbScreenRatio3by2);
        spinLockTime = (Spinner)hasViews.findViewById(R.id.spinLockTime);
        cbDisplayCashKeypad = (CheckBox)hasViews.findViewById(R.id.cbDisplayCashKeypad);
        spinCurrency = (Spinner)hasViews.findViewById(R.id.spinCurrency);
        cbAlternateShoppingCart = (CheckBox)hasViews.findViewById(R.id.cbAlternateShoppingCart);
        cbDisplayModeB = (CheckBox)hasViews.findViewById(R.id.cbDisplayModeB);
        cbDisplaySearch = (CheckBox)hasViews.findViewById(R.id.cbDisplaySearch);
        cbFastOrder = (CheckBox)hasViews.findViewById(R.id.cbFastOrder);
        cbLookupClientByNameInDelivery = (CheckBox)hasViews.findViewById(R.id.cbLookupClientByNameInDelivery);
        cbDisplayCategoriesImages = (CheckBox)hasViews.findViewById(R.id.cbDisplayCategoriesImages);
        cbDisplayItemsImages = (CheckBox)hasViews.findViewById(R.id.cbDisplayItemsImages);
        cbFastCashIn = (CheckBox)hasViews.findViewById(R.id.cbFastCashIn);
        cbHideEnAttenteEncaisser = (CheckBox)hasViews.findViewById(R.id.cbHideEnAttenteEncaisser);
        cbBtnAttenteEnAvance = (CheckBox)hasViews.findViewById(R.id.cbBtnAttenteEnAvance);
        cbHideSeparerPromotion = (CheckBox)hasViews.findViewById(R.id.cbHideSeparerPromotion);
        cbMultiplePayinEnabled = (CheckBox)hasViews.findViewById(R.id.cbMultiplePayinEnabled);
        cbCashDrawerOnOxhoo = (CheckBox)hasViews.findViewById(R.id.cbCashDrawerOnOxhoo);
        cbMiniPC = (CheckBox)hasViews.findViewById(R.id.cbMiniPC);
        editSkipthelinePercent = (ClearableEditText2)hasViews.findViewById(R.id.editSkipthelinePercent);
        cbAddColor = (CheckBox)hasViews.findViewById(R.id.cbAddColor);
        cbSyncClients = (CheckBox)hasViews.findViewById(R.id.cbSyncClients);
        cbHideInitials = (CheckBox)hasViews.findViewById(R.id.cbHideInitials);
        spinNumRowsCategories = (Spinner)hasViews.findViewById(R.id.spinNumRowsCategories);
        cbWeightInKilos = (CheckBox)hasViews.findViewById(R.id.cbWeightInKilos);
        cbUsePlayServicesGMap = (CheckBox)hasViews.findViewById(R.id.cbUsePlayServicesGMap);
        cbSingleOrderType = (CheckBox)hasViews.findViewById(R.id.cbSingleOrderType);
        // Kept as a plain View, with no cast.
        flNumRowsCategories = hasViews.findViewById(R.id.flNumRowsCategories);
        spinSort = (Spinner)hasViews.findViewById(R.id.spinSort);
        editDefaultTax = (ClearableEditText2)hasViews.findViewById(R.id.editDefaultTax);
        editDeviceName = (ClearableEditText2)hasViews.findViewById(R.id.editDeviceName);
        // Called only after all widgets are bound, so init() can use any of them.
        init();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FragmentGeneralSettings>
    {

        public FragmentGeneralSettings build()
        {
            // The builder creates this subclass, not the base type it is declared to return, so
            // the lifecycle hooks above take effect.
            FragmentGeneralSettings_ fragment_ = new FragmentGeneralSettings_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
