/*
 * Row of the card_options table. It holds an option's name, min and max int columns, app number
 * and sort position. Its choices are kept in a sorted list that ORMLite does not store.
 */
package com.fenrelia.digicaisse.database;

import android.support.v7.util.SortedList;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "card_options")
public class CardOption {
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String MIN_FIELD = "min";
	public static final String MAX_FIELD = "max";
	public static final String APP_FIELD = "app";
	public static final String POSITION_FIELD = "position";
	
	/**
	 * Assigned by the database on insert.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;

	@DatabaseField(columnName = NAME_FIELD)
	public String name;

	@DatabaseField(columnName = MIN_FIELD)
	public int min;

	@DatabaseField(columnName = MAX_FIELD)
	public int max;

	@DatabaseField(columnName = APP_FIELD)
	public int app;

	@DatabaseField(columnName = POSITION_FIELD)
	public int position;
	
	/**
	 * CardOptionChoice rows carry an int option column, but this list is not filled from them
	 * automatically and stays null until code sets it.
	 */
	public SortedList<CardOptionChoice> choices;
}
