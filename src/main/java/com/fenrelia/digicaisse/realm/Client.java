/*
 * Realm-persisted customer keyed by guid. It holds names, email, a pro flag, birth-date parts,
 * fidelity data, and Realm lists of phones and addresses. Both constructors set lastOrderId to "",
 * and update changes only the name, email and pro fields. toJSON builds one contact object per
 * phone, each repeating the full name, the email and every address.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm object to manage 'Client' of the system
 */
public class Client extends RealmObject {

    static public final String ID_FIELD = "guid";
    static public final String FIRST_NAME_FIELD = "firstName";
    static public final String LAST_NAME_FIELD = "lastName";
    static public final String PHONES_FIELD = "phones";
    static public final String EMAIL_FIELD = "email";
    static public final String IS_PRO_FIELD = "isPro";
    static public final String ADDRESSES_FIELD = "addresses";
    static public final String BIRTHDATE_FIELD = "birthdate";
    static public final String DAY_FIELD = "day";
    static public final String MONTH_FIELD = "month";
    static public final String YEAR_FIELD = "year";
    static public final String FIDELITY_POINTS = "fidelityPoints";
    static public final String FIDELITY_POINTS_TIME = "fidelityPointsTime";
    static public final String LAST_ORDER_ID = "lastOrderId";

    @PrimaryKey
    public String guid;
    public String firstName;
    public String lastName;
    public boolean isPro;
    public int birthdate;
    public int day;
    public int month;
    public int year;
    public int fidelityPoints;
    public long fidelityPointsTime;
    public String lastOrderId;
    public RealmList<Phone> phones;
    public String email;
    public RealmList<Address> addresses;

    public Client() {
        // Realm need empty constructor
        lastOrderId = "";
    }

    public Client(String firstName, String lastName, String email, boolean isPro) {
        lastOrderId = "";
        // guid, phones and addresses stay null here and must be set separately.
        update(firstName, lastName, email, isPro);
    }

    public void update(String firstName, String lastName, String email, boolean isPro) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.isPro = isPro;
    }

    public String getFullName() {
        // A null part prints as "null", e.g. firstName "A" with a null lastName gives "A null".
        return firstName + " " + lastName;
    }

    /**
     * Provide a json list of contacts of the user, one per phone number, each with all addresses
     * @return json Array of contact for the user
     */
    public JSONArray toJSON() {
        JSONArray array = new JSONArray();
        // A client without phones yields an empty array, even if it has addresses.
        if (phones == null)
            return array;

        // Two phones yield two objects that share name, email and addresses and differ only in
        // "phone".
        for (Phone phone : phones) {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone.number);

                // Set the contact's main name
                json.put("name", getFullName());

                // A null email is written as "" so every contact always has the key.
                if (email != null)
                    json.put("email", email);
                else
                    json.put("email", "");

                JSONArray jsonArray = new JSONArray();
                // Each address goes through Address.toJSON, so address guids and coordinates are
                // not included.
                if (addresses != null) {
                    for (Address address : addresses) {
                        jsonArray.put(address.toJSON());
                    }
                }
                json.put("addresses", jsonArray);
            } catch (JSONException e) {
            }
            // The object is appended even if a put failed, so a JSONException leaves a partly
            // filled contact in the array.
            array.put(json);
        }
        return array;
    }

}
