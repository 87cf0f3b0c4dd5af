/*
 * Maps a customer onto the clients table and uses ClientDao, so deleting a client also removes its
 * phones and addresses. Phones and addresses are eager foreign collections that ORMLite fills when
 * a client is read. On a Client built with a constructor they stay null, which toJSON handles.
 * toJSON flattens the client into one JSON object per phone, and each object repeats the full
 * name, email and whole address list.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "clients", daoClass = ClientDao.class)
public class Client {
	public static final String ID_FIELD = "id";
	public static final String FIRST_NAME_FIELD = "first_name";
	public static final String LAST_NAME_FIELD = "last_name";
	public static final String EMAIL_FIELD = "email";
	public static final String PHONES_FIELD = "phones";
	public static final String ADDRESSES_FIELD = "addresses";
	public static final String IS_PRO_FIELD = "is_pro";
	public static final String BIRTHDATE_FIELD = "birthdate";
	public static final String MONTH_FIELD = "month";
	public static final String DAY_FIELD = "day";
	public static final String YEAR_FIELD = "year";
	public static final String LAST_ORDER_ID = "last_order_id";
	public static final String FIDELITY_POINTS = "fidelity_points";
	public static final String FIDELITY_POINTS_TIME = "fidelity_points_time";

	/**
	 * Assigned by the database on insert. It stays 0 on a new Client unless the id constructor
	 * sets it.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;

	@DatabaseField(columnName = FIRST_NAME_FIELD)
	public String firstName;

	@DatabaseField(columnName = LAST_NAME_FIELD)
	public String lastName;

	@DatabaseField(columnName = EMAIL_FIELD)
	public String email;

	@DatabaseField(columnName = IS_PRO_FIELD)
	public boolean isPro;
	
	/**
	 * eager loads every phone together with the client. Phone rows point back through their
	 * client_id column.
	 */
	@ForeignCollectionField(eager = true, columnName = PHONES_FIELD)
	public ForeignCollection<Phone> phones;
	
	@ForeignCollectionField(eager = true, columnName = ADDRESSES_FIELD)
	public ForeignCollection<Address> addresses;

	/**
	 * The birth date is stored both as one int and as separate month, day and year columns.
	 * Neither update nor the constructors set any of them.
	 */
	@DatabaseField(columnName = BIRTHDATE_FIELD)
	public int birthdate;
	
	@DatabaseField(columnName = MONTH_FIELD)
	public int month;
	
	@DatabaseField(columnName = DAY_FIELD)
	public int day;
	
	@DatabaseField(columnName = YEAR_FIELD)
	public int year;

	/**
	 * A new Client starts with -1. When a row is read, ORMLite replaces it with the stored value.
	 */
	@DatabaseField(columnName = LAST_ORDER_ID)
	public int lastOrderId = -1;

	@DatabaseField(columnName = FIDELITY_POINTS)
	public int fidelityPoints;

	@DatabaseField(columnName = FIDELITY_POINTS_TIME)
	public long fidelityPointsTime;
	
	/**
	 * ORMLite needs this no-argument constructor to create rows on read.
	 */
	public Client() {

	}
	
	public Client(String firstName, String lastName, String email,
			boolean isPro) {
		// Sets only the four identity fields. Phones, addresses and the other columns keep their
		// defaults.
		this.update(firstName, lastName, email, isPro);
	}
	
	public Client(int id, String firstName, String lastName, String email,
			boolean isPro) {
		this(firstName, lastName, email, isPro);
		this.id = id;
	}

	public void update(String firstName, String lastName, String email, boolean isPro) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.isPro = isPro;
	}
	
	public String getFullName() {
		// Plain concatenation, so a null part appears as the text "null". For example, firstName
		// null and lastName "B" give "null B".
		return firstName + " " + lastName;
	}

	/**
	 * Builds one entry per phone. A client with 2 phones and 3 addresses yields 2 objects, each
	 * with the same 3 addresses. With no phones it returns an empty array, even if addresses
	 * exist.
	 */
	public JSONArray toJSON() {
		JSONArray arr = new JSONArray();

		if (phones != null) {
			for (Phone phone : phones) {
				JSONObject data = new JSONObject();
				try {
					data.put("phone", phone.number);
					data.put("name", getFullName());
					// A null email is sent as an empty string, so the key is always present.
					if (email != null) {
						data.put("email", email);
					} else {
						data.put("email", "");
					}

					JSONArray addresses = new JSONArray();
					if (this.addresses != null) {
						for (Address address : this.addresses) {
							// address.toJSON comes from the inherited address type.
							addresses.put(address.toJSON());
						}
					}
					data.put("addresses", addresses);
				} catch (JSONException e) {

				}
				// Added even when a put failed above, because the exception is swallowed, so an
				// entry may lack later keys.
				arr.put(data);
			}
		}
		return arr;
	}
}
