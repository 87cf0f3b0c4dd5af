/*
 * Postal address stored as one ORMLite row, with the column names given by the constants below. It
 * renders itself as printable lines with French labels, and it converts to and from JSON. The JSON
 * keys are camelCase (entryCode, flatNumber), unlike the snake_case column names, and the id is
 * never written to JSON or read from it.
 */
package com.fenrelia.digicaisse;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable
{
	public static final String ID_FIELD = "id";
	public static final String MAIN_FIELD = "main";
	public static final String ZIPCODE_FIELD = "zipcode";
	public static final String CITY_FIELD = "city";
	public static final String ENTRY_CODE_FIELD = "entry_code";
	public static final String INTERPHONE_FIELD = "interphone";
	public static final String BUILDING_FIELD = "building";
	public static final String STAIRS_FIELD = "stairs";
	public static final String LEVEL_FIELD = "level";
	public static final String FLAT_NUMBER_FIELD = "flat_number";
	public static final String COMPANY_FIELD = "company";
	public static final String EXTRA_FIELD = "extra";

	/**
	 * Assigned by the database on insert; a new object, including one built by fromJSON, holds 0.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;
	/**
	 * main, zipcode and city start as "" so that asLines prints blanks rather than "null", unless
	 * the constructor or a caller sets them to null.
	 */
	@DatabaseField(columnName = MAIN_FIELD)
	public String main = "";
	@DatabaseField(columnName = ZIPCODE_FIELD)
	public String zipcode = "";
	@DatabaseField(columnName = CITY_FIELD)
	public String city = "";
	/**
	 * The optional details default to null; asLines treats null and "" alike as absent.
	 */
	@DatabaseField(columnName = ENTRY_CODE_FIELD)
	public String entryCode;
	@DatabaseField(columnName = INTERPHONE_FIELD)
	public String interphone;
	@DatabaseField(columnName = BUILDING_FIELD)
	public String building;
	@DatabaseField(columnName = STAIRS_FIELD)
	public String stairs;
	@DatabaseField(columnName = LEVEL_FIELD)
	public String level;
	@DatabaseField(columnName = FLAT_NUMBER_FIELD)
	public String flatNumber;
	@DatabaseField(columnName = COMPANY_FIELD)
	public String company;
	@DatabaseField(columnName = EXTRA_FIELD)
	public String extra;
	
	/**
	 * No-argument constructor that ORMLite needs to build objects from rows.
	 */
	public Address() {}
	
	/**
	 * Assigns every argument as given, nulls included, with no checks.
	 */
	public Address(String main, String zipcode, String city, String entryCode, String interphone, String building,
			String stairs, String level, String flatNumber, String company, String extra)
	{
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
	
	/**
	 * The first two lines are always present: main, then zipcode and city, so "75001" and "Paris"
	 * give "75001, Paris" and two empty values give ", ". Each optional field is added in a fixed
	 * order only when it is non-null and non-empty, so a level of "3" adds "Étage: 3".
	 */
	public List<String> asLines()
	{
		List<String> addressLines = new ArrayList<>();
		addressLines.add(main);
		addressLines.add(zipcode+", "+city);
		if(entryCode != null && !entryCode.isEmpty()) addressLines.add("Code d'entrée: "+entryCode);
		if(interphone != null && !interphone.isEmpty()) addressLines.add("Interphone: "+interphone);
		if(building != null && !building.isEmpty()) addressLines.add("Bâtiment: "+building);
		if(stairs != null && !stairs.isEmpty()) addressLines.add("Escaliers: "+stairs);
		if(level != null && !level.isEmpty()) addressLines.add("Étage: "+level);
		if(flatNumber != null && !flatNumber.isEmpty()) addressLines.add("Appartement: "+flatNumber);
		if(company != null && !company.isEmpty()) addressLines.add("Société: "+company);
		if(extra != null && !extra.isEmpty()) addressLines.add("Autre: "+extra);
		
		return addressLines;
	}
	
	/**
	 * Putting a null value removes the key from a JSONObject, so unset optional fields are left
	 * out of the output rather than written as JSON null.
	 */
	public JSONObject toJSON()
	{
		JSONObject address = new JSONObject();
		try
		{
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
		}
		catch(JSONException e){}

		return address;
	}

	/**
	 * A null argument returns an Address with the empty defaults. Each key is copied only when it
	 * is present and not JSON null, because isNull is true in both cases. getString turns a number
	 * into text, so {"zipcode":75001} gives "75001".
	 */
	public static Address fromJSON(JSONObject jsonAddress)
	{
		Address address = new Address();
		
		if(jsonAddress != null)
		{
			try
			{
				if(!jsonAddress.isNull("main"))
					address.main = jsonAddress.getString("main");
				if(!jsonAddress.isNull("zipcode"))
					address.zipcode = jsonAddress.getString("zipcode");
				if(!jsonAddress.isNull("city"))
					address.city = jsonAddress.getString("city");
				if(!jsonAddress.isNull("entryCode"))
					address.entryCode = jsonAddress.getString("entryCode");
				if(!jsonAddress.isNull("interphone"))
					address.interphone = jsonAddress.getString("interphone");
				if(!jsonAddress.isNull("building"))
					address.building = jsonAddress.getString("building");
				if(!jsonAddress.isNull("stairs"))
					address.stairs = jsonAddress.getString("stairs");
				if(!jsonAddress.isNull("level"))
					address.level = jsonAddress.getString("level");
				if(!jsonAddress.isNull("flatNumber"))
					address.flatNumber = jsonAddress.getString("flatNumber");
				if(!jsonAddress.isNull("company"))
					address.company = jsonAddress.getString("company");
				if(!jsonAddress.isNull("extra"))
					address.extra = jsonAddress.getString("extra");
			}
			catch(JSONException e)
			{
				// A failing read stops the copy: fields read before it keep their values, and the
				// rest keep their defaults.
				e.printStackTrace();
			}
		}
		
		return address;
	}
}
