/*
 * Row of card_sections holding a section's name, sort position and app number. It also has an
 * in-memory sorted list of CardItem objects.
 */
package com.fenrelia.digicaisse.database;

import android.support.v7.util.SortedList;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "card_sections")
public class CardSection {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String POSITION_FIELD = "position";
	public static final String APP_FIELD = "app";

	/**
	 * generatedId makes the database choose the id on insert.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;

	@DatabaseField(columnName = NAME_FIELD)
	public String name;

	@DatabaseField(columnName = POSITION_FIELD)
	public int position;

	@DatabaseField(columnName = APP_FIELD)
	public int app;
	
	/**
	 * Holds CardItem objects. It is unannotated, so ORMLite never writes or reads it.
	 */
	public SortedList<CardItem> choices;

	
}
