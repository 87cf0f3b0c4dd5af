/*
 * Row of the card_categories table. It holds a category's name, colour, sort position and printer
 * and app numbers as int columns. It also has an in-memory sorted list of CardItem objects that is
 * not stored.
 */
package com.fenrelia.digicaisse.database;

import android.support.v7.util.SortedList;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "card_categories")
public class CardCategory {
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String COLOR_FIELD = "color";
	public static final String POSITION_FIELD = "position";
	public static final String PRINTER_FIELD = "printer";
	public static final String APP_FIELD = "app";

	/**
	 * generatedId lets the database assign the id when the row is inserted.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;

	@DatabaseField(columnName = NAME_FIELD)
	public String name;

	@DatabaseField(columnName = COLOR_FIELD)
	public int color;

	@DatabaseField(columnName = POSITION_FIELD)
	public int position;

	@DatabaseField(columnName = PRINTER_FIELD)
	public int printer;

	@DatabaseField(columnName = APP_FIELD)
	public int app;

	/**
	 * Not annotated, so ORMLite neither writes nor reads it. It stays null until code assigns a
	 * list.
	 */
	public SortedList<CardItem> items;
}
