/*
 * Row of card_option_choices holding one choice's name and long price, tied to an option by a
 * plain int id.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "card_option_choices")
public class CardOptionChoice {
	public static final String ID_FIELD = "id";
	public static final String OPTION_FIELD = "option";
	public static final String NAME_FIELD = "name";
	public static final String PRICE_FIELD = "price";
	
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;

	/**
	 * Plain int rather than an ORMLite foreign field, so matching it to a CardOption id is left to
	 * the code that reads it.
	 */
	@DatabaseField(columnName = OPTION_FIELD)
	public int option;

	@DatabaseField(columnName = NAME_FIELD)
	public String name;

	@DatabaseField(columnName = PRICE_FIELD)
	public long price;
}
