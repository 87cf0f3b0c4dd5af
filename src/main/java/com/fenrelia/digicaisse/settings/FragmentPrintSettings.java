/*
 * Shows and saves the print settings for the customer (bar) printer and the kitchen printer, using
 * the prefs store. init runs once the views are bound: it installs listeners that show or hide
 * printer sections and IP fields, fills the printer-type and connexion spinners from resource
 * arrays, and copies the stored values into the widgets. onStop reads the widgets back, maps
 * spinner positions to entries of ticketsWidths and connexionTypes, writes each value to prefs and
 * then calls PrinterHelper.init. Spinner positions only make sense if the printersModels items
 * line up index for index with ticketsWidths.
 */
package com.fenrelia.digicaisse.settings;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fenrelia.digicaisse.Application;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.PrinterHelper;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntArrayRes;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_print_settings)
public class FragmentPrintSettings extends Fragment {
	/** Instance of the application class */
	private Application app;

	// Views locales
	@ViewById
	protected Spinner spinCustomerPrinterType, spinCustomerPrinterConnexion, spinKitchenPrinterType,
			spinKitchenPrinterConnexion;
	/**
	 * The count fields are parsed with Integer.parseInt in onStop, and empty text is stored as 0;
	 * the IP fields are cleared whenever their connexion spinner hides them.
	 */
	@ViewById
	protected ClearableEditText2 editCustomerTicketHeader, editCustomerTicketFooter, editAvoirTicketFooter,
			editBarIP, editCustomerNumTickets, editDefaultKitchenIP, editKitchenNumTickets, editKitchenMinTicketLength;
	/**
	 * Each checkbox mirrors one boolean pref, loaded in init and saved in onStop, except
	 * cbHasCustomerPrinter and cbHasKitchenPrinter, which write their pref as soon as they change.
	 */
	@ViewById
	protected CheckBox cbPrintPaymentsOnCustomerTicket, cbPrintCustomerTicketWhenPendingOrder, cbCashDrawerConnected,
			cbPrintGiveBack, cbPrintTableOnCustomerTicket, cbPrintAllIngredients, cbUseOnlineIPs,
			cbPrintKitchenTicketInBold, cbPrintDeliveryTicketAlsoInKitchen, cbPrintKitchenTicketAlsoInDelivery,
			cbHasKitchenPrinter, cbHasCustomerPrinter, cbAddDescriptionOnKitchenTickets, cbAddTotalOnKitchenTickets,
			cbDontPrintNumOrderOnKitchenTickets, cbAddCanceledOrdersOnZTicket, cbPrintAlloRestoAlsoInKitchen,
			cbPrintCustomerNameOnKitchen;

	// Vues regroupées
	@ViewById
	protected View llKitchenPrinter, llCustomerPrinter;

	// SharedPrefs
	@Pref
	public Settings_ prefs;

	// String ressources
	@StringArrayRes(R.array.connexionTypes)
	protected String[] connexionTypes;
	// Int ressources
	@IntArrayRes(R.array.ticketsWidths)
	protected int[] ticketsWidths;

	/**
	 * Listeners are attached before any setChecked or setSelection call, so restoring the saved
	 * state also triggers their effects: hiding sections, hiding and clearing IP fields, and
	 * re-storing the has-printer flags.
	 */
	@AfterViews
	protected void init() {
		// The hosting activity must be the Application class, or this cast throws
		// ClassCastException.
		app = (Application) getActivity();

		// Positions other than 0 and 2 both hide and clear editBarIP, so onStop then stores an
		// empty barIP. For example, selecting position 1 leaves barIP as "".
		spinCustomerPrinterConnexion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The IP field is only shown for connexion types 0 and 2
				if (position == 0 || position == 2) {
					editBarIP.setVisibility(View.VISIBLE);
				} else {
					editBarIP.setVisibility(View.GONE);
					editBarIP.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Same rule for the kitchen printer: outside positions 0 and 2, defaultKitchenIP is hidden
		// and emptied before onStop saves it.
		spinKitchenPrinterConnexion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The IP field is only shown for connexion types 0 and 2
				if (position == 0 || position == 2) {
					editDefaultKitchenIP.setVisibility(View.VISIBLE);
				} else {
					editDefaultKitchenIP.setVisibility(View.GONE);
					editDefaultKitchenIP.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Unlike most settings, this flag is saved immediately, and the whole customer section
		// follows it.
		cbHasCustomerPrinter.setOnCheckedChangeListener((buttonView, isChecked) -> {
			prefs.hasCustomerPrinter().put(isChecked);
			llCustomerPrinter.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});

		// When the pref is false, only the section is hidden and the checkbox keeps its layout
		// state. When it is true, setChecked(true) fires the listener above, which stores true
		// again and shows the section.
		if (!prefs.hasCustomerPrinter().get()) {
			llCustomerPrinter.setVisibility(View.GONE);
		} else {
			cbHasCustomerPrinter.setChecked(true);
		}

		// Mirrors the customer printer toggle: saves the flag immediately and shows or hides the
		// kitchen section.
		cbHasKitchenPrinter.setOnCheckedChangeListener((buttonView, isChecked) -> {
			prefs.hasKitchenPrinter().put(isChecked);
			llKitchenPrinter.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});
		// The restore follows the same order as the customer printer: hide the section when false,
		// otherwise check the box and let the listener show it.
		if (!prefs.hasKitchenPrinter().get()) {
			llKitchenPrinter.setVisibility(View.GONE);
		} else {
			cbHasKitchenPrinter.setChecked(true);
		}

		// Type de ticket
		ArrayAdapter<CharSequence> adapterPrinters = ArrayAdapter.createFromResource(app, R.array.printersModels,
				android.R.layout.simple_spinner_item);
		adapterPrinters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinCustomerPrinterType.setAdapter(adapterPrinters);
		// Both spinners share one adapter, and a selected position is turned into a width only
		// through ticketsWidths.
		spinKitchenPrinterType.setAdapter(adapterPrinters);

		// Prefere spinner position
		int customerTicketWidth = prefs.customerTicketWidth().get();
		int kitchenTicketWidth = prefs.kitchenTicketWidth().get();
		// Selects the index whose width equals the stored value. If the stored width equals
		// ticketsWidths[2], position 2 is selected; if nothing matches, the spinner stays at its
		// default position.
		for (int i = 0; i < ticketsWidths.length; i++) {
			final int ticketWidth = ticketsWidths[i];
			if (ticketWidth == customerTicketWidth) {
				spinCustomerPrinterType.setSelection(i);
			}
			if (ticketWidth == kitchenTicketWidth) {
				spinKitchenPrinterType.setSelection(i);
			}
		}

		// Connexion Type
		ArrayAdapter<CharSequence> adapterConnexions = ArrayAdapter.createFromResource(app, R.array.connexionTypes,
				android.R.layout.simple_spinner_item);
		adapterConnexions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinCustomerPrinterConnexion.setAdapter(adapterConnexions);
		// The adapter is built from the same connexionTypes array that onStop indexes, so a
		// position and its stored string stay consistent.
		spinKitchenPrinterConnexion.setAdapter(adapterConnexions);

		final String customerPrinterConnexion = prefs.barConnexion().get();
		final String kitchenPrinterConnexion = prefs.defaultKitchenConnexion().get();
		// A stored string equal to entry i selects position i. An unknown value matches nothing
		// and leaves the default selection.
		for (int i = 0; i < connexionTypes.length; i++) {
			String connexionType = connexionTypes[i];
			if (connexionType.equals(customerPrinterConnexion)) {
				spinCustomerPrinterConnexion.setSelection(i);
			}
			if (connexionType.equals(kitchenPrinterConnexion)) {
				spinKitchenPrinterConnexion.setSelection(i);
			}
		}

		// Counts are stored as ints and shown as decimal text, which onStop parses back.
		editCustomerNumTickets.setText(Integer.toString(prefs.numBarTickets().get()));
		cbCashDrawerConnected.setChecked(prefs.hasCashDrawer().get());
		cbPrintGiveBack.setChecked(prefs.printGiveBack().get());
		cbPrintTableOnCustomerTicket.setChecked(prefs.printTableOnCustomerTicket().get());
		cbPrintCustomerTicketWhenPendingOrder.setChecked(prefs.printCustomerTicketWhenPendingOrder().get());
		cbPrintPaymentsOnCustomerTicket.setChecked(prefs.printPaymentsOnCustomerTicket().get());
		cbPrintAllIngredients.setChecked(prefs.printAllIngredients().get());
		editCustomerTicketHeader.setText(prefs.barTicketHeader().get());
		editCustomerTicketFooter.setText(prefs.barTicketFooter().get());
		editAvoirTicketFooter.setText(prefs.avoirTicketFooter().get());

		editKitchenNumTickets.setText(Integer.toString(prefs.numKitchenTickets().get()));
		editKitchenMinTicketLength.setText(Integer.toString(prefs.minTicketLines().get()));
		cbUseOnlineIPs.setChecked(prefs.useOnlineIPs().get());
		cbPrintKitchenTicketInBold.setChecked(prefs.bolderKitchenTicket().get());
		cbPrintDeliveryTicketAlsoInKitchen.setChecked(prefs.printDeliveryTicketAlsoInKitchen().get());
		cbPrintKitchenTicketAlsoInDelivery.setChecked(prefs.printKitchenTicketAlsoInDelivery().get());
		// Restored after the spinner selections are set, but a later onItemSelected call for a
		// position other than 0 or 2 empties this field again.
		editBarIP.setText(prefs.barIP().get());
		editDefaultKitchenIP.setText(prefs.defaultKitchenIP().get());
		cbAddDescriptionOnKitchenTickets.setChecked(prefs.addDescriptionOnKitchenTickets().get());
		cbAddTotalOnKitchenTickets.setChecked(prefs.addTotalOnKitchenTickets().get());
		cbDontPrintNumOrderOnKitchenTickets.setChecked(prefs.dontPrintNumOrderOnKitchenTickets().get());
		cbAddCanceledOrdersOnZTicket.setChecked(prefs.addCanceledOrdersOnZTicket().get());
		cbPrintAlloRestoAlsoInKitchen.setChecked(prefs.printAlloRestoAlsoInKitchen().get());
		cbPrintCustomerNameOnKitchen.setChecked(prefs.printCustomerNameOnKitchen().get());
	}

	/**
	 * Saves the form when the fragment stops. Each spinner position indexes ticketsWidths or
	 * connexionTypes directly, so those arrays must have at least as many entries as the adapters.
	 */
	@Override
	public void onStop() {
		// Position 1, for example, stores ticketsWidths[1] as the customer ticket width.
		int customerTicketWidth = ticketsWidths[spinCustomerPrinterType.getSelectedItemPosition()];
		prefs.customerTicketWidth().put(customerTicketWidth);

		String barConnexion = connexionTypes[spinCustomerPrinterConnexion.getSelectedItemPosition()];
		prefs.barConnexion().put(barConnexion);

		String strCustomerNumTickets = editCustomerNumTickets.getText();
		// Empty text becomes 0, while non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		int customerNumTickets = strCustomerNumTickets.isEmpty() ? 0 : Integer.parseInt(strCustomerNumTickets);
		prefs.numBarTickets().put(customerNumTickets);

		prefs.hasCashDrawer().put(cbCashDrawerConnected.isChecked());
		prefs.printGiveBack().put(cbPrintGiveBack.isChecked());
		prefs.printTableOnCustomerTicket().put(cbPrintTableOnCustomerTicket.isChecked());
		prefs.printCustomerTicketWhenPendingOrder().put(cbPrintCustomerTicketWhenPendingOrder.isChecked());
		prefs.printPaymentsOnCustomerTicket().put(cbPrintPaymentsOnCustomerTicket.isChecked());
		prefs.printAllIngredients().put(cbPrintAllIngredients.isChecked());
		prefs.barTicketHeader().put(editCustomerTicketHeader.getText());
		prefs.barTicketFooter().put(editCustomerTicketFooter.getText());
		prefs.avoirTicketFooter().put(editAvoirTicketFooter.getText());

		// Kitchen ticket width
		int kitchenTicketWidth = ticketsWidths[spinKitchenPrinterType.getSelectedItemPosition()];
		prefs.kitchenTicketWidth().put(kitchenTicketWidth);

		// The connexion is stored as the string at the selected index, which is the same form init
		// matches against.
		String kitchenPrinterConnexion = connexionTypes[spinKitchenPrinterConnexion.getSelectedItemPosition()];
		prefs.defaultKitchenConnexion().put(kitchenPrinterConnexion);

		String strKitchenNumTickets = editKitchenNumTickets.getText();
		int kitchenNumTickets = strKitchenNumTickets.isEmpty() ? 0 : Integer.parseInt(strKitchenNumTickets);
		prefs.numKitchenTickets().put(kitchenNumTickets);

		String strMinTicketLines = editKitchenMinTicketLength.getText();
		// Same parsing rule as the ticket counts: empty text is stored as 0.
		int i = strMinTicketLines.isEmpty() ? 0 : Integer.parseInt(strMinTicketLines);
		prefs.minTicketLines().put(i);

		prefs.useOnlineIPs().put(cbUseOnlineIPs.isChecked());
		prefs.bolderKitchenTicket().put(cbPrintKitchenTicketInBold.isChecked());
		prefs.printDeliveryTicketAlsoInKitchen().put(cbPrintDeliveryTicketAlsoInKitchen.isChecked());
		prefs.printKitchenTicketAlsoInDelivery().put(cbPrintKitchenTicketAlsoInDelivery.isChecked());
		// These are empty whenever the chosen connexion hid the field, because the spinner
		// listeners cleared the text.
		prefs.barIP().put(editBarIP.getText());
		prefs.defaultKitchenIP().put(editDefaultKitchenIP.getText());
		prefs.addDescriptionOnKitchenTickets().put(cbAddDescriptionOnKitchenTickets.isChecked());
		prefs.addTotalOnKitchenTickets().put(cbAddTotalOnKitchenTickets.isChecked());
		prefs.dontPrintNumOrderOnKitchenTickets().put(cbDontPrintNumOrderOnKitchenTickets.isChecked());
		prefs.addCanceledOrdersOnZTicket().put(cbAddCanceledOrdersOnZTicket.isChecked());
		prefs.printAlloRestoAlsoInKitchen().put(cbPrintAlloRestoAlsoInKitchen.isChecked());
		prefs.printCustomerNameOnKitchen().put(cbPrintCustomerNameOnKitchen.isChecked());

		// Called after every put, so the printer helper is re-initialised from the values just
		// saved; moving it earlier would give it stale settings.
		PrinterHelper.init(app, prefs);

		super.onStop();
	}
}
