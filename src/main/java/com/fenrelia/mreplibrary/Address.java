/*
 * Holds a postal address as strings, stored by ORMLite as a table row with a generated int id, and
 * convertible to display lines and to and from JSON. asLines builds French-labelled lines for
 * display, skipping blank optional parts. toJSON and fromJSON use camelCase keys, which differ
 * from the snake_case column names for entryCode and flatNumber. Missing or null JSON values keep
 * the defaults set by the no-argument constructor.
 */
package com.fenrelia.mreplibrary;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {
    /**
     * ORMLite assigns id on insert because generatedId is set; a new instance holds 0 until then.
     */
    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;
    /**
     * Each constant names the column for the field above it; the annotation reads it, so changing
     * a constant renames the column.
     */
    public static final String ID_FIELD = "id";

    @DatabaseField(columnName = MAIN_FIELD)
    public String main;
    public static final String MAIN_FIELD = "main";

    @DatabaseField(columnName = ZIPCODE_FIELD)
    public String zipcode;
    public static final String ZIPCODE_FIELD = "zipcode";

    @DatabaseField(columnName = CITY_FIELD)
    public String city;
    public static final String CITY_FIELD = "city";

    @DatabaseField(columnName = ENTRY_CODE_FIELD)
    public String entryCode;
    public static final String ENTRY_CODE_FIELD = "entry_code";

    @DatabaseField(columnName = INTERPHONE_FIELD)
    public String interphone;
    public static final String INTERPHONE_FIELD = "interphone";

    @DatabaseField(columnName = BUILDING_FIELD)
    public String building;
    public static final String BUILDING_FIELD = "building";

    @DatabaseField(columnName = STAIRS_FIELD)
    public String stairs;
    public static final String STAIRS_FIELD = "stairs";

    @DatabaseField(columnName = LEVEL_FIELD)
    public String level;
    public static final String LEVEL_FIELD = "level";

    @DatabaseField(columnName = FLAT_NUMBER_FIELD)
    public String flatNumber;
    public static final String FLAT_NUMBER_FIELD = "flat_number";

    @DatabaseField(columnName = COMPANY_FIELD)
    public String company;
    public static final String COMPANY_FIELD = "company";

    @DatabaseField(columnName = EXTRA_FIELD)
    public String extra;
    public static final String EXTRA_FIELD = "extra";

    /**
     * No-argument constructor, as ORMLite needs to build rows; main, zipcode and city start as
     * empty strings rather than null, while the optional parts stay null.
     */
    public Address() {
        this.main = "";
        this.zipcode = "";
        this.city = "";
    }

    /**
     * Takes every part as given, nulls included; the first argument goes to main.
     */
    public Address(String address, String zipcode, String city, String entryCode, String interphone,
                   String building, String stairs, String level, String flatNumber, String company, String extra) {
        this.main = address;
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

    /**
     * The first two lines are always present; for example zipcode "75001" and city "Paris" give
     * "75001, Paris", and empty values still give ", ". Each optional part gets its own labelled
     * line only when it is neither null nor empty, in the fixed order below.
     */
    public List<String> asLines() {
        List<String> addressLines = new ArrayList<>();
        addressLines.add(main);
        addressLines.add(zipcode + ", " + city);
        if (entryCode != null && !entryCode.isEmpty()) {
            addressLines.add("Code d'entrée: " + entryCode);
        }
        if (interphone != null && !interphone.isEmpty()) {
            addressLines.add("Interphone: " + interphone);
        }
        if (building != null && !building.isEmpty()) {
            addressLines.add("Bâtiment: " + building);
        }
        if (stairs != null && !stairs.isEmpty()) {
            addressLines.add("Escaliers: " + stairs);
        }
        if (level != null && !level.isEmpty()) {
            addressLines.add("Étage: " + level);
        }
        if (flatNumber != null && !flatNumber.isEmpty()) {
            addressLines.add("Appartement: " + flatNumber);
        }
        if (company != null && !company.isEmpty()) {
            addressLines.add("Société: " + company);
        }
        if (extra != null && !extra.isEmpty()) {
            addressLines.add("Autre: " + extra);
        }
        return addressLines;
    }

    /**
     * In org.json, put with a null value removes the key, so null optional parts are left out of
     * the object rather than written as JSON null.
     */
    public JSONObject toJSON() {
        final JSONObject address = new JSONObject();
        try {
            address.put("main", main);
            address.put("zipcode", zipcode);
            address.put("city", city);
            address.put("entryCode", entryCode);
            address.put("interphone", interphone);
            address.put("building", building);
            address.put("stairs", stairs);
            address.put("level", level);
            address.put("flatNumber", flatNumber);
            address.put("company", company);
            address.put("extra", extra);
        } catch (JSONException ignored) {

        }
        return address;
    }

    /**
     * Starts from a default Address, so a null argument or an absent key leaves main, zipcode and
     * city as "" and the rest null.
     */
    public static Address fromJSON(JSONObject jsonAddress) {
        final Address address = new Address();
        if (jsonAddress != null) {
            try {
                // isNull is true both for a missing key and for JSON null, so each field is read
                // only when a real value is present; getString turns a non-string value such as a
                // number into its text.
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
                e.printStackTrace();
            }
        }
        return address;
    }
}
