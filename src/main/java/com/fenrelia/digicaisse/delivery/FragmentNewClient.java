/*
 * Shows a form for a new client with a phone number and an optional delivery address, stores them
 * through ORMLite DAOs and announces the result on the event bus. Pressing validate, or Enter in
 * the complement field, runs validate() off the UI thread: verify() checks the inputs, then the
 * client, phone and address are saved in that order, each step only if the previous one succeeded.
 * The client, phone and address fields keep what was saved, so a second validation updates the
 * client and phone instead of inserting them again. Choosing an address suggestion fetches place
 * details over the network and fills the street, zip code and city fields.
 */
package com.fenrelia.digicaisse.delivery;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.Bus;
import com.fenrelia.digicaisse.ClearableEditText2;
import com.fenrelia.digicaisse.Events;
import com.fenrelia.digicaisse.FragmentCRM;
import com.fenrelia.digicaisse.Keypad;
import com.fenrelia.digicaisse.MapsUtils;
import com.fenrelia.digicaisse.NetworkFragment;
import com.fenrelia.digicaisse.Popup;
import com.fenrelia.digicaisse.R;
import com.fenrelia.digicaisse.Utils;
import com.fenrelia.digicaisse.adapters.AdapterPlacesAutocomplete;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment
public class FragmentNewClient extends NetworkFragment
{
	/**
	 * Initial phone number; init() copies it into editPhoneNumber.
	 */
	@FragmentArg
	protected String phoneNumber;
	/**
	 * Spinner labels; createOrUpdatePhone indexes this array with the spinner position, so both
	 * keep the same order.
	 */
	@StringArrayRes
	protected String[] phoneTypes;

	@ViewById
	protected TextView txtLabelPhone, txtLabelInfo, txtLabelAddress;
	@ViewById
	protected Spinner spinPhoneType;
	@ViewById
	protected ClearableEditText2 editPhoneNumber, editFirstName, editLastName, editEmail,
			editAddressOther, editAddressMain, editAddressZipcode,
			editAddressCity, editAddressEntryCode, editAddressInterphone, editAddressBuilding,
			editAddressStairs, editAddressLevel, editAddressFlatNumber, editAddressCompany;
	@ViewById
	protected CheckBox cbIsPro;
	@ViewById
	protected AutoCompleteTextView autocompleteAddress;

	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Client, Integer> clientDAO;
	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Address, Integer> addressDAO;
	@OrmLiteDao(helper = DBHelper.class)
	protected Dao<Phone, Integer> phoneDAO;

	/**
	 * Null until the first successful save. Once set, a later validate updates that record
	 * (address excepted) instead of creating a new one.
	 */
	private Client client;
	private Phone phone;
	private Address address;


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_new_client, container, false);

		// In miniPC mode the root view takes no focus or clicks; onResume gives focus to the dummy
		// view instead.
		if(app.prefs.miniPC().get())
		{
			fragmentView.setFocusable(false);
			fragmentView.setFocusableInTouchMode(false);
			fragmentView.setClickable(false);
		}

		// Without the credit module the pro checkbox is hidden, but createOrUpdateClient still
		// reads its checked state.
		if(!app.prefs.moduleCredit().get())
		{
			fragmentView.findViewById(R.id.txtIsPro).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.cbIsPro).setVisibility(View.GONE);
		}

		return fragmentView;
	}


	@AfterViews
	protected void init()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, phoneTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPhoneType.setAdapter(adapter);

		// OR-ing the underline flag keeps the paint flags already set.
		txtLabelPhone.setPaintFlags(txtLabelPhone.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

		editPhoneNumber.setText(phoneNumber);

		txtLabelInfo.setPaintFlags(txtLabelInfo.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		txtLabelAddress.setPaintFlags(txtLabelAddress.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

		autocompleteAddress.setAdapter(new AdapterPlacesAutocomplete(app));

		// Enter in the last address field submits the form. Only ACTION_UP is handled, so one key
		// press validates once, and returning true consumes the key.
		editAddressOther.setOnKeyListener((v, keyCode, event) ->
		{
			boolean returnVal = false;
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
				{
					validate();
					returnVal = true;
				}
			}
			return returnVal;
		});
	}


	@Override
	public void onStart()
	{
		super.onStart();
		// Registered only between onStart and onStop, so keypad events reach this fragment only
		// while it is started.
		Bus.register(this);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		if(app.prefs.miniPC().get())
			fragmentView.findViewById(R.id.dummy).requestFocus();
	}


	@Override
	public void onStop()
	{
		Bus.unregister(this);
		super.onStop();
	}


	/**
	 * Runs on a background thread, so the database work stays off the UI thread.
	 */
	@Background
	@Click(R.id.btnValidate)
	public void validate()
	{
		Utils.hideKeyboard(app);

		// Computed once so that verify() and the branch below agree on whether an address is
		// expected.
		boolean hasTypedAddressData = hasTypedAddressData();

		if(verify(hasTypedAddressData))
		{
			if(createOrUpdateClient())
			{
				if(createOrUpdatePhone())
				{
					// With no address typed, ClientCreated and the sticky ClientSelected are
					// posted on the handler's thread. Otherwise an address is created and a sticky
					// ClientDataSelected carries it with the phone.
					if(!hasTypedAddressData)
					{
						handler.post(() ->
						{
							Bus.post(new Events.ClientCreated(client));
							Bus.postSticky(new Events.ClientSelected(client));
						});
					}
					else if(createAddress())
						Bus.postSticky(new Events.ClientDataSelected(address, phone));
				}
			}
		}
	}


	/**
	 * Tests in order and toasts only the first failure. Example: "612345678" has 9 characters and
	 * fails the length test, and "1234567890" fails the leading-0 test. Once any address field is
	 * typed, main, zip code and city must all be non-empty.
	 */
	private boolean verify(boolean hasTypedAddressData)
	{
		boolean isOK = false;

		if(editPhoneNumber.getText().length() != 10)
			Popup.toast("Veuillez rentrer un numéro de téléphone à 10 chiffres.");
		else if(!editPhoneNumber.getText().startsWith("0"))
			Popup.toast("Le numéro de téléphone doit commencer par 0.");
		else if(editFirstName.getText().length() == 0)
			Popup.toast("Veuillez remplir le champ 'Nom'.");
		else if(!hasTypedAddressData || (editAddressMain.getText().length() != 0 && editAddressZipcode.getText().length() != 0 && editAddressCity.getText().length() != 0))
			isOK = true;
		else
			Popup.toast("Veuillez remplir l'adresse, le code postal et la ville.");

		return isOK;
	}


	/**
	 * Returns true when a row is inserted, when a row is updated, or when nothing changed. It
	 * returns false after an SQLException or when the DAO reports a row count other than 1.
	 */
	private boolean createOrUpdateClient()
	{
		String paramFirstName = editFirstName.getText(), paramLastName = editLastName.getText(), paramEmail = editEmail.getText();
		boolean paramIsPro = cbIsPro.isChecked();

		if(client == null)
		{
			Client clientProxy = new Client(paramFirstName, paramLastName, paramEmail, paramIsPro);

			try
			{
				// create returns the number of rows written, so 1 means the client was inserted.
				if(clientDAO.create(clientProxy) == 1)
				{
					client = clientProxy;

					// The new client is added to the shared client list used by FragmentCRM.
					FragmentCRM.allClients.add(clientProxy);

					return true;
				}
			}
			catch(SQLException e)
			{
				Crashlytics.logException(e);
				Crittercism.logHandledException(e);
				e.printStackTrace();
				Popup.toast("Erreur lors de la création du client.");
			}
		}
		else
		{
			// When first name, last name, email and pro flag all match the stored client, nothing is
			// written and true is returned.
			if(!client.firstName.equals(paramFirstName) || !client.lastName.equals(paramLastName) || !client.email.equals(paramEmail) || client.isPro != paramIsPro)
			{
				// Keeps the stored id so the update targets the same row, then replaces the cached
				// client.
				Client clientProxy = new Client(client.id, paramFirstName, paramLastName, paramEmail, paramIsPro);

				try
				{
					if(clientDAO.update(clientProxy) == 1)
					{
						client = clientProxy;
						return true;
					}
				}
				catch(SQLException e)
				{
					Crashlytics.logException(e);
					Crittercism.logHandledException(e);
					e.printStackTrace();
					Popup.toast("Erreur lors de la mise à jour des infos client.");
				}
			}
			else
				return true;
		}

		return false;
	}


	private boolean createOrUpdatePhone()
	{
		// The type label is taken from phoneTypes at the spinner's selected position.
		String paramNumber = editPhoneNumber.getText(), paramType = phoneTypes[spinPhoneType.getSelectedItemPosition()];

		if(phone == null)
		{
			Phone phoneProxy = new Phone(paramNumber, paramType, client);

			try
			{
				// A freshly created client may have no phones collection.
				// assignEmptyForeignCollection gives it an empty collection, and adding to that
				// collection inserts the phone row.
				if(client.phones == null)
					clientDAO.assignEmptyForeignCollection(client, "phones");

				if(client.phones.add(phoneProxy))
				{
					phone = phoneProxy;
					return true;
				}
			} catch(SQLException e)
			{
				Crashlytics.logException(e);
				Crittercism.logHandledException(e);
				e.printStackTrace();
				Popup.toast("Erreur lors de l'ajout du numéro de téléphone.");
			}
		}
		else
		{
			// An unchanged number and type return true without writing anything.
			if(!phone.number.equals(paramNumber) || !phone.type.equals(paramType))
			{
				Phone phoneProxy = new Phone(phone.id, paramNumber, paramType, client);

				try
				{
					if(phoneDAO.update(phoneProxy) == 1)
					{
						phone = phoneProxy;
						return true;
					}
				} catch(SQLException e)
				{
					Crashlytics.logException(e);
					Crittercism.logHandledException(e);
					e.printStackTrace();
					Popup.toast("Erreur lors de la mise à jour des infos téléphonique.");
				}
			}
			else
				return true;
		}

		return false;
	}


	/**
	 * Has no update path, so it inserts a new address row each time it runs, using the same
	 * foreign-collection approach as the phone.
	 */
	private boolean createAddress()
	{
		String paramMain = editAddressMain.getText(), paramZipcode = editAddressZipcode.getText(),
				paramCity = editAddressCity.getText(), paramEntryCode = editAddressEntryCode.getText(),
				paramInterphone = editAddressInterphone.getText(), paramBuilding = editAddressBuilding.getText(),
				paramStairs = editAddressStairs.getText(), paramLevel = editAddressLevel.getText(),
				paramFlatNumber = editAddressFlatNumber.getText(), paramCompany = editAddressCompany.getText(),
				paramComplement = editAddressOther.getText();

		try
		{
			if(client.addresses == null)
				clientDAO.assignEmptyForeignCollection(client, "addresses");

			Address addressProxy = new Address(paramMain, paramZipcode, paramCity, paramEntryCode, paramInterphone,
					paramBuilding, paramStairs, paramLevel, paramFlatNumber, paramCompany, paramComplement, client);

			// True from add means the address was stored, and it is kept for the
			// ClientDataSelected event.
			if(client.addresses.add(addressProxy))
			{
				address = addressProxy;
				return true;
			}
		}
		catch(SQLException e)
		{
			Crashlytics.logException(e);
			Crittercism.logHandledException(e);
			e.printStackTrace();
			Popup.toast("Erreur lors de l'ajout de l'adresse.");
		}

		return false;
	}


	/**
	 * A keypad value replaces the whole phone field text.
	 */
	public void onEvent(Keypad.ValueChanged event)
	{
		editPhoneNumber.setText(event.newValue);
	}


	/**
	 * True when any of the eleven detailed address fields is non-empty; the autocomplete field is
	 * not counted. This decides whether an address is validated and created.
	 */
	public boolean hasTypedAddressData()
	{
		String paramMain = editAddressMain.getText(), paramZipcode = editAddressZipcode.getText(),
				paramCity = editAddressCity.getText(), paramEntryCode = editAddressEntryCode.getText(),
				paramInterphone = editAddressInterphone.getText(), paramBuilding = editAddressBuilding.getText(),
				paramStairs = editAddressStairs.getText(), paramLevel = editAddressLevel.getText(),
				paramFlatNumber = editAddressFlatNumber.getText(), paramCompany = editAddressCompany.getText(),
				paramComplement = editAddressOther.getText();

		return !paramMain.isEmpty() || !paramZipcode.isEmpty() || !paramCity.isEmpty() || !paramEntryCode.isEmpty()
				|| !paramInterphone.isEmpty() || !paramBuilding.isEmpty() || !paramStairs.isEmpty()
				|| !paramLevel.isEmpty() || !paramFlatNumber.isEmpty() || !paramCompany.isEmpty()
				|| !paramComplement.isEmpty();
	}


	@ItemClick(R.id.autocompleteAddress)
	public void selectSuggestion(AdapterPlacesAutocomplete.Prediction prediction)
	{
		// A null prediction is ignored.
		if(prediction != null)
		{
			Utils.hideKeyboard(app);
			autocompleteAddress.setText(prediction.address);
			// The place id is sent to the detail lookup, and the response arrives in
			// setAddressDetail.
			MapsUtils.getPlaceDetail(prediction.place_id, networkHelper, setAddressDetail);
		}
	}


	/**
	 * Parses the place-detail JSON into street, zip code and city. A status other than "OK" leaves
	 * the form untouched.
	 */
	private final NetworkHelper.Callback setAddressDetail = new NetworkHelper.Callback()
	{
		@Override
		public boolean onSuccess(JSONObject data)
		{
			try
			{
				if(data.getString("status").equals("OK"))
				{
					String streetNumber = "", streetName = "", city = "", zipcode = "";

					// Fill the address fields from the place's address components
					JSONArray components = data.getJSONObject("result").getJSONArray("address_components");
					// One component can list several types, so each type is checked, and a match
					// stores that component's long_name.
					for(int i = 0; i < components.length(); i++)
					{
						JSONObject component = components.getJSONObject(i);
						JSONArray types = component.getJSONArray("types");
						for(int j = 0; j < types.length(); j++)
						{
							switch(types.getString(j))
							{
								case "street_number":
									streetNumber = component.getString("long_name");
									break;
								case "route":
									streetName = component.getString("long_name");
									break;
								case "locality":
									city = component.getString("long_name");
									break;
								case "postal_code":
									zipcode = component.getString("long_name");
									break;
								default:
									break;
							}
						}

						// Built and posted inside the outer loop, so the fields are rewritten
						// after each component and the last post holds every value found. Example:
						// components "12" (street_number), "Rue Haute" (route) and "75001"
						// (postal_code) end with main "12 Rue Haute". Without a street number the
						// main value starts with a space.
						final String fMain = streetNumber + " " + streetName, fZipcode = zipcode, fCity = city;

						// The views change through the handler. Each post clears the suggestion
						// text and moves focus to the entry code field.
						handler.post(() ->
						{
							autocompleteAddress.setText("");
							editAddressMain.setText(fMain);
							editAddressZipcode.setText(fZipcode);
							editAddressCity.setText(fCity);
							editAddressEntryCode.requestFocus();
						});
					}
				}
			}
			catch(JSONException e)
			{
				// A malformed response is logged and the form is left as it was.
				Crashlytics.logException(e);
				Crittercism.logHandledException(e);
				e.printStackTrace();
			}
			return true;
		}
	};
}
