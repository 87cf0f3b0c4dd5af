/*
 * Realm-persisted postal address of a Client, keyed by guid. The *_FIELD constants give the JSON
 * keys shared by toJSON and fromJSON. Both constructors go through update, so the eleven text
 * parts are set in one place. toJSON and fromJSON carry only those eleven text parts, so guid,
 * client, latitude and longitude are lost on a JSON round trip. asLines turns the address into
 * display lines.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Realm Object for 'Client' addresses
 */
public class Address extends RealmObject {

    /**
     * Each constant spells the name of its Java field. ID_FIELD, CLIENT_FIELD, LATITUDE_FIELD and
     * LONGITUDE_FIELD are not used by this class's JSON methods.
     */
    static public final String ID_FIELD = "guid";
    static public final String MAIN_FIELD = "main";
    static public final String ZIPCODE_FIELD = "zipcode";
    static public final String CITY_FIELD = "city";
    static public final String ENTRY_CODE_FIELD = "entryCode";
    static public final String INTERPHONE_FIELD = "interphone";
    static public final String BUILDING_FIELD = "building";
    static public final String STAIRS_FIELD = "stairs";
    static public final String LEVEL_FIELD = "level";
    static public final String FLAT_NUMBER_FIELD = "flatNumber";
    static public final String COMPANY_FIELD = "company";
    static public final String EXTRA_FIELD = "extra";
    static public final String CLIENT_FIELD = "client";
    static public final String LATITUDE_FIELD = "latitude";
    static public final String LONGITUDE_FIELD = "longitude";

    /**
     * The primary key stays null when the twelve-argument constructor is used.
     */
    @PrimaryKey
    public String guid;
    public String main;
    public String zipcode;
    public String city;
    public String entryCode;
    public String interphone;
    public String building;
    public String stairs;
    public String level;
    public String flatNumber;
    public String company;
    public String extra;
    public Client client;
    /**
     * Latitude and longitude stay 0.0 until setPosition is called, and update does not touch them.
     */
    public double latitude;
    public double longitude;

    public Address() {
        // Realm need empty constructor
    }

    public Address(String main, String zipcode, String city, String entryCode, String interphone,
                   String building, String stairs, String level, String flatNumber, String company, String extra, Client client) {
        this.update(main, zipcode, city, entryCode, interphone, building, stairs, level, flatNumber, company, extra);
        this.client = client;
    }

    public Address(String guid, String main, String zipcode, String city, String entryCode, String interphone,
                   String building, String stairs, String level, String flatNumber, String company, String extra, Client client) {
        // Delegating first and then assigning guid keeps all text assignment inside update.
        this(main, zipcode, city, entryCode, interphone, building, stairs, level, flatNumber, company, extra, client);
        this.guid = guid;
    }

    /**
     * Leaves guid, client and position untouched, so editing an address's text keeps its identity
     * and owner.
     */
    public void update(String main, String zipcode, String city, String entryCode, String interphone,
                       String building, String stairs, String level, String flatNumber, String company, String extra) {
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
     * Provides a JSONObject based on this object
     * @return JSONObject
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // In org.json, put with a null value removes the key, so null parts are left out of the
        // output instead of being written as JSON null.
        try {
            json.put(MAIN_FIELD, main);
            json.put(ZIPCODE_FIELD, zipcode);
            json.put(CITY_FIELD, city);
            json.put(ENTRY_CODE_FIELD, entryCode);
            json.put(INTERPHONE_FIELD, interphone);
            json.put(BUILDING_FIELD, building);
            json.put(STAIRS_FIELD, stairs);
            json.put(LEVEL_FIELD, level);
            json.put(FLAT_NUMBER_FIELD, flatNumber);
            json.put(COMPANY_FIELD, company);
            json.put(EXTRA_FIELD, extra);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Creates Address object from json data
     * @param json is json object
     */
    static public Address fromJSON(JSONObject json) {
        Address address = new Address();
        // Null input yields an empty Address with every field null instead of null, so callers
        // need no null check.
        if (json == null)
            return address;

        try {
            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // field null. getString converts a number to text, e.g. 75001 becomes "75001".
            if (!json.isNull(MAIN_FIELD)) {
                address.main = json.getString(MAIN_FIELD);
            }
            if (!json.isNull(ZIPCODE_FIELD)) {
                address.zipcode = json.getString(ZIPCODE_FIELD);
            }
            if (!json.isNull(CITY_FIELD)) {
                address.city = json.getString(CITY_FIELD);
            }
            if (!json.isNull(ENTRY_CODE_FIELD)) {
                address.entryCode = json.getString(ENTRY_CODE_FIELD);
            }
            if (!json.isNull(INTERPHONE_FIELD)) {
                address.interphone = json.getString(INTERPHONE_FIELD);
            }
            if (!json.isNull(BUILDING_FIELD)) {
                address.building = json.getString(BUILDING_FIELD);
            }
            if (!json.isNull(STAIRS_FIELD)) {
                address.stairs = json.getString(STAIRS_FIELD);
            }
            if (!json.isNull(LEVEL_FIELD)) {
                address.level = json.getString(LEVEL_FIELD);
            }
            if (!json.isNull(FLAT_NUMBER_FIELD)) {
                address.flatNumber = json.getString(FLAT_NUMBER_FIELD);
            }
            if (!json.isNull(COMPANY_FIELD)) {
                address.company = json.getString(COMPANY_FIELD);
            }
            if (!json.isNull(EXTRA_FIELD)) {
                address.extra = json.getString(EXTRA_FIELD);
            }
        } catch (JSONException e) {
            // An exception stops reading at that key. Fields read before it stay set, and the
            // partial address is still returned.
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Gives the address in a list of text lines. Can be used to display a long address.
     * @return the list of address lines.
     */
    public List<String> asLines() {
        List<String> list = new ArrayList<>();
        // The first two lines are always added. A null main adds a null element, and null zipcode
        // and city give "null, null". With zipcode "75001" and city "Paris", the second line is
        // "75001, Paris".
        list.add(main);
        list.add(zipcode + ", " + city);
        // The eight optional parts follow in a fixed order with French labels, each only when
        // non-null and non-empty, so the list holds 2 to 10 lines.
        if (entryCode != null && !entryCode.isEmpty())
            list.add("Code d'entrée: " + entryCode);
        if (interphone != null && !interphone.isEmpty())
            list.add("Interphone: " + interphone);
        if (building != null && !building.isEmpty())
            list.add("Bâtiment: " + building);
        if (stairs != null && !stairs.isEmpty())
            list.add("Escaliers: " + stairs);
        if (level != null && !level.isEmpty())
            list.add("Étage: " + level);
        if (flatNumber != null && !flatNumber.isEmpty())
            list.add("Appartement: " + flatNumber);
        if (company != null && !company.isEmpty())
            list.add("Société: " + company);
        if (extra != null && !extra.isEmpty())
            list.add("Autre: " + extra);

        return list;
    }

}
