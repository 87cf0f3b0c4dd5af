/*
 * Subclass that supplies the wiring FragmentPrintSettings relies on. onCreate creates the
 * Settings_ store, loads the connexionTypes and ticketsWidths arrays and registers this fragment
 * for view notifications. onCreateView inflates fragment_print_settings when the parent returns no
 * view, and onViewCreated then triggers onViewChanged, which looks up each view by id and finally
 * calls init. Fragments are made through builder(), whose build returns this subclass.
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

public final class FragmentPrintSettings_ extends FragmentPrintSettings implements HasViews, OnViewChangedListener {
	/**
	 * Root view kept from onCreateView. It is null before creation and after onDestroyView, and
	 * findViewById then returns null.
	 */
	private View contentView_;

	/**
	 * Per-fragment notifier, so only this fragment receives its own view-changed callback.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This notifier is swapped in while init_ runs so the registration inside it attaches
		// here, and the previous notifier is restored afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public View findViewById(int id) {
		return (contentView_ == null) ? null : contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base Fragment returns null by default, so the layout is normally inflated here;
		// attachToRoot is false because the fragment manager adds the view to the container.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_print_settings, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// Dropping the reference means findViewById returns null until onCreateView runs again.
		contentView_ = null;
		super.onDestroyView();
	}

	private void init_(Bundle savedInstanceState) {
		// Uses getActivity, which is available here because onCreate runs after the fragment is
		// attached.
		prefs = new Settings_(getActivity());
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		Resources resources_ = getActivity().getResources();
		// Loads the same resource arrays that the parent class declares, for init and onStop to
		// use.
		connexionTypes = resources_.getStringArray(R.array.connexionTypes);
		ticketsWidths = resources_.getIntArray(R.array.ticketsWidths);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Notifies this fragment's notifier, which reaches onViewChanged below once the content
		// view is in place.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each cast assumes the widget type in the layout, and an id absent from the layout leaves
		// its field null.
		editDefaultKitchenIP = (ClearableEditText2) hasViews.findViewById(R.id.editDefaultKitchenIP);
		cbPrintPaymentsOnCustomerTicket = (CheckBox) hasViews.findViewById(R.id.cbPrintPaymentsOnCustomerTicket);
		cbPrintCustomerTicketWhenPendingOrder = (CheckBox) hasViews.findViewById(R.id.cbPrintCustomerTicketWhenPendingOrder);
		cbAddCanceledOrdersOnZTicket = (CheckBox) hasViews.findViewById(R.id.cbAddCanceledOrdersOnZTicket);
		cbPrintDeliveryTicketAlsoInKitchen = (CheckBox) hasViews.findViewById(R.id.cbPrintDeliveryTicketAlsoInKitchen);
		spinKitchenPrinterConnexion = (Spinner) hasViews.findViewById(R.id.spinKitchenPrinterConnexion);
		cbPrintAllIngredients = (CheckBox) hasViews.findViewById(R.id.cbPrintAllIngredients);
		spinCustomerPrinterConnexion = (Spinner) hasViews.findViewById(R.id.spinCustomerPrinterConnexion);
		spinKitchenPrinterType = (Spinner) hasViews.findViewById(R.id.spinKitchenPrinterType);
		editCustomerTicketHeader = (ClearableEditText2) hasViews.findViewById(R.id.editCustomerTicketHeader);
		editCustomerTicketFooter = (ClearableEditText2) hasViews.findViewById(R.id.editCustomerTicketFooter);
		cbCashDrawerConnected = (CheckBox) hasViews.findViewById(R.id.cbCashDrawerConnected);
		spinCustomerPrinterType = (Spinner) hasViews.findViewById(R.id.spinCustomerPrinterType);
		cbPrintKitchenTicketInBold = (CheckBox) hasViews.findViewById(R.id.cbPrintKitchenTicketInBold);
		cbHasKitchenPrinter = (CheckBox) hasViews.findViewById(R.id.cbHasKitchenPrinter);
		cbPrintGiveBack = (CheckBox) hasViews.findViewById(R.id.cbPrintGiveBack);
		cbPrintTableOnCustomerTicket = (CheckBox) hasViews.findViewById(R.id.cbPrintTableOnCustomerTicket);
		editCustomerNumTickets = (ClearableEditText2) hasViews.findViewById(R.id.editCustomerNumTickets);
		cbDontPrintNumOrderOnKitchenTickets = (CheckBox) hasViews.findViewById(R.id.cbDontPrintNumOrderOnKitchenTickets);
		llKitchenPrinter = hasViews.findViewById(R.id.llKitchenPrinter);
		editKitchenMinTicketLength = (ClearableEditText2) hasViews.findViewById(R.id.editKitchenMinTicketLength);
		cbPrintKitchenTicketAlsoInDelivery = (CheckBox) hasViews.findViewById(R.id.cbPrintKitchenTicketAlsoInDelivery);
		editAvoirTicketFooter = (ClearableEditText2) hasViews.findViewById(R.id.editAvoirTicketFooter);
		editBarIP = (ClearableEditText2) hasViews.findViewById(R.id.editBarIP);
		cbAddTotalOnKitchenTickets = (CheckBox) hasViews.findViewById(R.id.cbAddTotalOnKitchenTickets);
		cbHasCustomerPrinter = (CheckBox) hasViews.findViewById(R.id.cbHasCustomerPrinter);
		cbPrintAlloRestoAlsoInKitchen = (CheckBox) hasViews.findViewById(R.id.cbPrintAlloRestoAlsoInKitchen);
		llCustomerPrinter = hasViews.findViewById(R.id.llCustomerPrinter);
		cbPrintCustomerNameOnKitchen = (CheckBox) hasViews.findViewById(R.id.cbPrintCustomerNameOnKitchen);
		editKitchenNumTickets = (ClearableEditText2) hasViews.findViewById(R.id.editKitchenNumTickets);
		cbAddDescriptionOnKitchenTickets = (CheckBox) hasViews.findViewById(R.id.cbAddDescriptionOnKitchenTickets);
		cbUseOnlineIPs = (CheckBox) hasViews.findViewById(R.id.cbUseOnlineIPs);
		// Called last, because init uses every field assigned above.
		init();
	}

	/**
	 * A fluent builder for {@link FragmentPrintSettings} fragment.
	 *
	 */
	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FragmentPrintSettings> {

		@Override
		public FragmentPrintSettings build() {
			// Returns this subclass so the view and preference wiring above is in place, with the
			// arguments collected by the builder.
			FragmentPrintSettings_ fragment_ = new FragmentPrintSettings_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
