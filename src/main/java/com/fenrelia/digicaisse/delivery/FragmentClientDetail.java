/*
 * Shows a selected client's addresses, phones, last order and fidelity points, and turns taps on
 * them into bus events. A sticky ClientSelected event received after onStart registers the
 * fragment sets the client and fills the views, and init fills them too if a client is already
 * known when the views are bound. Each address and phone row carries its model object as its view
 * tag. The edit listeners read that tag back to post UpdateAddress or UpdatePhone, and the select
 * listeners combine one address and one phone into ClientDataSelected. The hideActionButtons
 * argument hides the add and edit buttons and makes selection taps do nothing.
 */
package com.fenrelia.digicaisse.delivery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.HardwareAcceleratedFragment;
import com.fenrelia.digicaisse.Price;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Settings_;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@EFragment(R.layout.fragment_client_detail)
public class FragmentClientDetail extends HardwareAcceleratedFragment {
	/**
	 * Child indexes used with vaAddresses and vaPhones: SHOW_DATA is the list and NO_DATA is the
	 * empty placeholder.
	 */
	private static final int SHOW_DATA = 0;
	private static final int NO_DATA = 1;

	/**
	 * Formats epoch milliseconds as day/month/year and time in the Paris zone, for both the last
	 * order date and the fidelity timestamp.
	 */
	public static final DateTimeFormatter dateFormatter = //
	        DateTimeFormat.forPattern("dd/MM/yyyy à HH:mm") //
	                .withLocale(Locale.FRANCE) //
	                .withZone(DateTimeZone.forID("Europe/Paris"));

	@ViewById
	protected View llFidelity;
	@ViewById
	protected TextView txtNumFidelityPoints;
	@ViewById
	protected TextView txtFidelityPointsTime;
	@ViewById
	protected TextView txtLastOrderDate;
	@ViewById
	protected TextView txtLastOrderTotal;
	@Pref
	public Settings_ prefs;
	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<DBEntryOrder, Integer> ordersDAO;

	@SystemService
	protected LayoutInflater inflater;

	/**
	 * Prefix compared with each phone number in fillClientData to find matches; it is passed to
	 * startsWith, so it must be non-null whenever the client has phones.
	 */
	@FragmentArg
	protected String typedPhoneNumber;
	/**
	 * When true, the new and edit buttons are hidden and both select listeners return at once, so
	 * the view is read-only.
	 */
	@FragmentArg
	protected boolean hideActionButtons;

	@ViewById
	protected ViewAnimator vaAddresses;
	@ViewById
	protected ViewGroup llAddresses;
	@ViewById
	protected View btnNewAddress;

	@ViewById
	protected ViewAnimator vaPhones;
	@ViewById
	protected ViewGroup llPhones;
	@ViewById
	protected View btnNewPhone;

	/**
	 * Set only by onEvent(ClientSelected); it stays null until the first such event arrives.
	 */
	private Client client;

	/**
	 * Row already picked as the first half of an address/phone pair; fillClientData resets both of
	 * these to null, so a pair never mixes rows from an earlier fill.
	 */
	private View selectedAddressView;
	private View selectedPhoneView;

	@AfterViews
	public void init() {
		// The client is non-null here only if a ClientSelected event reached this instance before
		// the views were bound; otherwise onEvent fills the views later.
		if (client != null) {
			fillClientData();
		}

		if (hideActionButtons) {
			btnNewAddress.setVisibility(View.GONE);
			btnNewPhone.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sticky registration delivers the last posted ClientSelected, so a fragment started after
		// the selection still gets its client.
		Bus.registerSticky(this);
	}

	@Override
	public void onStop() {
		Bus.unregister(this);
		super.onStop();
	}

	@Click(R.id.btnNewAddress)
	public void newAddress() {
		// Posted sticky so the handler of the creation step still receives the client if it
		// registers after this post.
		Bus.postSticky(new Events.CreateAddress(client));
	}

	@Click(R.id.btnNewPhone)
	public void newPhone() {
		Bus.postSticky(new Events.CreatePhone(client));
	}

	private void fillClientData() {
		selectedAddressView = null;
		// A null or empty address list shows the placeholder child instead of the list.
		if (client.addresses == null || client.addresses.isEmpty()) {
			if (vaAddresses.getDisplayedChild() != NO_DATA) {
				vaAddresses.setDisplayedChild(NO_DATA);
			}
		} else {
			// llAddresses
			llAddresses.removeAllViews();

			int addressIndex = 0;
			int numAddresses = llAddresses.getChildCount();
			ViewGroup llAddress;
			for (Address address : client.addresses) {
				if (addressIndex < numAddresses) {
					llAddress = (ViewGroup) llAddresses.getChildAt(addressIndex++);
					llAddress.setBackgroundResource(R.drawable.background_address);
					if (llAddress.getVisibility() == View.GONE) {
						llAddress.setVisibility(View.VISIBLE);
					}
					if (llAddress.isSelected()) {
						llAddress.setSelected(false);
					}
				} else {
					// New rows are inflated unattached and inserted at position 0; their click
					// listeners are set only here and stay in place when the row is reused.
					llAddress = (ViewGroup) inflater.inflate(R.layout.address, llAddresses, false);

					ViewGroup llAddressLines = (ViewGroup) llAddress.findViewById(R.id.llAddressLines);
					llAddressLines.setOnClickListener(selectAddress);

					View btnEdit = llAddress.findViewById(R.id.btnEdit);
					btnEdit.setOnClickListener(editAddress);

					llAddresses.addView(llAddress, 0);
				}
				fillAddressData(llAddress, address);
			}
			// Hides leftover rows after the last one used, stopping at the first row that is
			// already hidden, which assumes hidden rows follow the visible ones.
			for (int i = addressIndex; i < numAddresses; i++) {
				llAddress = (ViewGroup) llAddresses.getChildAt(i);
				if (llAddress.getVisibility() == View.VISIBLE) {
					llAddress.setVisibility(View.GONE);
				} else {
					break;
				}
			}
			// New rows go to position 0, so child size-1 is the bottom row. For example, with 3
			// addresses in an empty container the children hold addresses 3, 2 and 1, and child 2
			// gets the last-row background.
			llAddress = (ViewGroup) llAddresses.getChildAt(client.addresses.size() - 1);
			llAddress.setBackgroundResource(R.drawable.background_address_last);

			if (vaAddresses.getDisplayedChild() != SHOW_DATA) {
				vaAddresses.setDisplayedChild(SHOW_DATA);
			}
		}

		// Phones
		selectedPhoneView = null;
		if (client.phones == null || client.phones.isEmpty()) {
			// Phone rows are not removed between fills, so with no phones every existing row is
			// hidden as well.
			int childCount = llPhones.getChildCount();
			for (int i = 0; i < childCount; i++) {
				llPhones.getChildAt(i).setVisibility(View.GONE);
			}
			if (vaPhones.getDisplayedChild() != NO_DATA) {
				vaPhones.setDisplayedChild(NO_DATA);
			}
		} else {
			// llPhones
			ViewGroup llPhone;

			List<Phone> matchingPhones = new ArrayList();

			int phoneIndex = 0;
			int numPhones = llPhones.getChildCount();
			for (Phone phone : client.phones) {
				// Rows left from an earlier fill are reused in order, shown again and deselected
				// before they are refilled.
				if (phoneIndex < numPhones) {
					llPhone = (ViewGroup) llPhones.getChildAt(phoneIndex++);
					llPhone.setBackgroundResource(R.drawable.background_address);
					if (llPhone.getVisibility() == View.GONE) {
						llPhone.setVisibility(View.VISIBLE);
					}
					if (llPhone.isSelected()) {
						llPhone.setSelected(false);
					}
				} else {
					llPhone = (ViewGroup) inflater.inflate(R.layout.phone, llPhones, false);

					View clickablePart = llPhone.findViewById(R.id.clickablePart);
					clickablePart.setOnClickListener(selectPhone);

					View btnEdit = llPhone.findViewById(R.id.btnEdit);
					btnEdit.setOnClickListener(editPhone);

					llPhones.addView(llPhone, 0);
				}
				fillPhoneData(llPhone, phone);

				// Keep track of matching phones
				if (phone.number.startsWith(typedPhoneNumber)) {
					matchingPhones.add(phone);
				}
			}
			for (int i = phoneIndex; i < numPhones; i++) {
				llPhone = (ViewGroup) llPhones.getChildAt(i);
				if (llPhone.getVisibility() == View.VISIBLE) {
					llPhone.setVisibility(View.GONE);
				} else {
					break;
				}
			}
			llPhone = (ViewGroup) llPhones.getChildAt(client.phones.size() - 1);
			llPhone.setBackgroundResource(R.drawable.background_address_last);

			// With exactly one prefix match, that phone's row is found through the tag set in
			// fillPhoneData and clicked, which runs selectPhone. With zero or several matches, the
			// choice is left to the user.
			if (matchingPhones.size() == 1) {
				Phone matchingPhone = matchingPhones.get(0);
				llPhone = (ViewGroup) llPhones.findViewWithTag(matchingPhone);
				llPhone.findViewById(R.id.clickablePart).performClick();
			}

			if (vaPhones.getDisplayedChild() != SHOW_DATA) {
				vaPhones.setDisplayedChild(SHOW_DATA);
			}
		}

		// Last order
		txtLastOrderDate.setText("Inconnue");
		txtLastOrderTotal.setText("Inconnu");
		// -1 marks a client with no recorded order. The placeholder texts set just above stay if
		// the order row is missing or cannot be read.
		if (client.lastOrderId != -1) {
			DBEntryOrder dbEntryOrder;
			try {
				dbEntryOrder = ordersDAO.queryForId(client.lastOrderId);
				if (dbEntryOrder != null) {
					// The stored order is a JSON string, and its total_price field feeds the
					// displayed total.
					JSONObject o = new JSONObject(dbEntryOrder.order);

					// The stored time is multiplied by 1000 because the formatter takes
					// milliseconds; for example, 1000000000 becomes 1000000000000 ms.
					txtLastOrderDate.setText(dateFormatter.print(dbEntryOrder.time * 1000L));
					txtLastOrderTotal.setText(Price.formatWithSymbol(Price
					        .get(o, "total_price")));
				}
			} catch (Exception e) {
				// A failure in the query or the JSON parse is only printed, so the placeholders
				// stay shown.
				e.printStackTrace();
			}
		}

		// Fidelity points
		if (prefs.moduleFidelity().get()) {
			llFidelity.setVisibility(View.VISIBLE);
			txtNumFidelityPoints.setText(String.valueOf(client.fidelityPoints));
			txtFidelityPointsTime.setText(dateFormatter.print(client.fidelityPointsTime));
		}
	}

	/**
	 * Writes the address lines into the row, walking asLines() backwards and inserting each new
	 * line view at position 0 so the lines end up in their original order. The do-while reads a
	 * line before testing, so asLines() must return at least one line.
	 */
	private void fillAddressData(ViewGroup llAddress, Address address) {
		ViewGroup llAddressLines = (ViewGroup) llAddress.findViewById(R.id.llAddressLines);
		llAddressLines.removeAllViews();

		if (hideActionButtons) {
			View btnEdit = llAddress.findViewById(R.id.btnEdit);
			btnEdit.setVisibility(View.GONE);
		}

		int i = llAddressLines.getChildCount() - 1;
		TextView tv;
		List<String> addressLines = address.asLines();
		ListIterator<String> iter = addressLines.listIterator(addressLines.size());
		do {
			String addressLine = iter.previous();

			if (i >= 0) {
				tv = (TextView) llAddressLines.getChildAt(i--);
				if (tv.getVisibility() == View.GONE) {
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				tv = (TextView) inflater.inflate(R.layout.address_line, llAddress, false);
				llAddressLines.addView(tv, 0);
			}
			tv.setText(addressLine);

			// Only lines starting with "Autre:" are allowed to wrap; other lines keep the line
			// mode set by the layout.
			if (addressLine.startsWith("Autre:")) {
				tv.setSingleLine(false);
			}
		} while (iter.hasPrevious());

		for (; i >= 0; i++) {
			tv = (TextView) llAddressLines.getChildAt(i);
			if (tv.getVisibility() == View.VISIBLE) {
				tv.setVisibility(View.GONE);
			} else {
				break;
			}
		}

		// The tag is what editAddress and selectAddress read back as the row's Address.
		llAddress.setTag(address);
	}

	private void fillPhoneData(ViewGroup llPhone, Phone phone) {
		TextView txtPhoneNumber = (TextView) llPhone.findViewById(R.id.txtPhoneNumber);
		txtPhoneNumber.setText(phone.number);

		TextView txtPhoneType = (TextView) llPhone.findViewById(R.id.txtPhoneType);
		txtPhoneType.setText(phone.type);

		if (hideActionButtons) {
			View btnEdit = llPhone.findViewById(R.id.btnEdit);
			btnEdit.setVisibility(View.GONE);
		}

		// The tag lets editPhone and selectPhone recover the Phone, and lets findViewWithTag
		// locate the row of a matching phone.
		llPhone.setTag(phone);
	}

	private final OnClickListener editAddress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The edit button's parent is the row, and the row's tag holds the Address.
			ViewGroup llAddress = (ViewGroup) v.getParent();
			Address address = (Address) llAddress.getTag();
			Bus.postSticky(new Events.UpdateAddress(address));
		}
	};

	private final OnClickListener editPhone = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewGroup llPhone = (ViewGroup) v.getParent();
			Phone phone = (Phone) llPhone.getTag();
			Bus.postSticky(new Events.UpdatePhone(phone));
		}
	};

	/**
	 * Whichever of address or phone is tapped first is marked selected and made non-clickable; a
	 * tap on the other kind then posts the pair. For example, tap phone A and then address B: the
	 * first tap sets selectedPhoneView, and the second posts ClientDataSelected(B, A) without
	 * changing the selection state.
	 */
	private final OnClickListener selectAddress = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (hideActionButtons) {
				return;
			}

			// The listener is on the lines container, so its parent is the row that carries the
			// tag.
			ViewGroup llAddress = (ViewGroup) v.getParent();

			if (selectedPhoneView != null) {
				Address address = (Address) llAddress.getTag();
				Phone phone = (Phone) selectedPhoneView.getTag();
				Bus.postSticky(new Events.ClientDataSelected(address, phone));
			} else {
				// Picking another address first restores the selected and clickable state of the
				// previous one.
				if (selectedAddressView != null) {
					selectedAddressView.setSelected(false);
					selectedAddressView.setClickable(true);
				}
				llAddress.setSelected(true);
				llAddress.setClickable(false);
				selectedAddressView = llAddress;
			}
		}
	};

	private final OnClickListener selectPhone = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (hideActionButtons) {
				return;
			}

			ViewGroup llPhone = (ViewGroup) v.getParent();

			if (selectedAddressView != null) {
				Address address = (Address) selectedAddressView.getTag();
				Phone phone = (Phone) llPhone.getTag();
				Bus.postSticky(new Events.ClientDataSelected(address, phone));
			} else {
				if (selectedPhoneView != null) {
					selectedPhoneView.setSelected(false);
					selectedPhoneView.setClickable(true);
				}
				llPhone.setSelected(true);
				llPhone.setClickable(false);
				selectedPhoneView = llPhone;
			}
		}
	};

	/**
	 * The views are refilled only when a different client object arrives, so a repeated delivery
	 * of the same client keeps the current selections.
	 */
	public void onEvent(Events.ClientSelected event) {
		// Compare pointers, not ids
		if (event.client != client) {
			client = event.client;
			fillClientData();
		}
	}
}
