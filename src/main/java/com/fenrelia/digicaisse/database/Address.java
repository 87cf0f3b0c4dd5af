/*
 * Maps a client's address onto the addresses table. It adds a required link to the owning Client
 * and latitude and longitude columns to the text fields and id inherited from the parent address
 * type. Instances come from the constructors, which route every text field through update and then
 * attach the client. They also come from fromJSON2, which fills only the keys that are present and
 * not null in a JSON object and leaves client and position unset. ClientDao deletes rows by the
 * client column before deleting a client.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "addresses")
public class Address extends com.fenrelia.digicaisse.Address {
	public static final String CLIENT_FIELD = "client_id";
	public static final String LATITUDE_FIELD = "latitude";
	public static final String LONGITUDE_FIELD = "longitude";

	/**
	 * Stored as the client_id column. foreignAutoRefresh makes ORMLite load the linked client's
	 * columns when an address is read, and canBeNull rejects saving an address without a client.
	 */
	@DatabaseField(canBeNull = false, columnName = CLIENT_FIELD, foreign = true, foreignAutoRefresh = true)
	public Client client;

	/**
	 * Both coordinates stay 0.0 until setPosition is called.
	 */
	@DatabaseField(columnName = LATITUDE_FIELD)
	public double latitude;
	
	@DatabaseField(columnName = LONGITUDE_FIELD)
	public double longitude;

	/**
	 * No-argument constructor that ORMLite needs to build rows and that fromJSON2 starts from.
	 */
	public Address() {

	}

	public Address(String main, String zipcode, String city, String entryCode,
				   String interphone, String building, String stairs, String level, String flatNumber,
				   String company, String extra, Client client) {
		this.update(main, zipcode, city, entryCode, interphone, building, stairs,
				level, flatNumber, company, extra);
		this.client = client;
	}

	/**
	 * Sets the id after delegating, so an address with a known database id can be rebuilt with all
	 * its fields.
	 */
	public Address(int id, String main, String zipcode, String city,
				   String entryCode, String interphone, String building, String stairs,
				   String level, String flatNumber, String company, String extra, Client client) {
		this(main, zipcode, city, entryCode, interphone, building, stairs,
				level, flatNumber, company, extra, client);
		this.id = id;
	}

	/**
	 * Overwrites all eleven text fields, with null too, so callers must pass every current value.
	 * Client, id and position are left as they were.
	 */
	public void update(String main, String zipcode, String city, String entryCode,
					   String interphone, String building, String stairs,
					   String level, String flatNumber, String company, String extra) {
		this.main = main;
		this.zipcode = zipcode;
		this.city = city;
		this.entryCode = entryCode;
		this.interphone = interphone;
		this.building = building;
		this.stairs = stairs;
		this.level = level;
		this.flatNumber = flatNumber;
		this.company = company;
		this.extra = extra;
	}
	
	public void setPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Missing keys or JSON null values leave the field at its default, instead of storing the text
	 * "null" that getString returns for JSON null. A null argument yields an empty Address with no
	 * client.
	 */
	public static Address fromJSON2(JSONObject jsonAddress) {
		Address address = new Address();
		if (jsonAddress != null) {
			try {
				if (!jsonAddress.isNull("main")) {
					address.main = jsonAddress.getString("main");
				}
				if (!jsonAddress.isNull("zipcode")) {
					address.zipcode = jsonAddress.getString("zipcode");
				}
				if (!jsonAddress.isNull("city")) {
					address.city = jsonAddress.getString("city");
				}
				if (!jsonAddress.isNull("entryCode")) {
					address.entryCode = jsonAddress.getString("entryCode");
				}
				if (!jsonAddress.isNull("interphone")) {
					address.interphone = jsonAddress.getString("interphone");
				}
				if (!jsonAddress.isNull("building")) {
					address.building = jsonAddress.getString("building");
				}
				if (!jsonAddress.isNull("stairs")) {
					address.stairs = jsonAddress.getString("stairs");
				}
				if (!jsonAddress.isNull("level")) {
					address.level = jsonAddress.getString("level");
				}
				if (!jsonAddress.isNull("flatNumber")) {
					address.flatNumber = jsonAddress.getString("flatNumber");
				}
				if (!jsonAddress.isNull("company")) {
					address.company = jsonAddress.getString("company");
				}
				if (!jsonAddress.isNull("extra")) {
					address.extra = jsonAddress.getString("extra");
				}
			} catch (JSONException e) {
				// A JSONException stops reading at the failing key. Fields read before it are
				// kept, and the partly filled address is still returned.
				e.printStackTrace();
			}
		}
		return address;
	}
}
