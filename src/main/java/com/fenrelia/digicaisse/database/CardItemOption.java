/*
 * Row of card_item_options that pairs an item id with an option id. Its choices are stored as one
 * text column and also held in an unstored list.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "card_item_options")
public class CardItemOption {
	public static final String ID_FIELD = "id";
	public static final String ITEM_FIELD = "item";
	public static final String OPTION_FIELD = "option";
	public static final String CHOICES_FIELD = "choices";
	
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;
	
	@DatabaseField(columnName = ITEM_FIELD)
	public int item;
	
	@DatabaseField(columnName = OPTION_FIELD)
	public int option;

	/**
	 * Only this string is persisted. Changes made to the choices list below are lost on save
	 * unless also written here.
	 */
	@DatabaseField(columnName = CHOICES_FIELD)
	public String _choices;
	
	public ArrayList<CardOptionChoice> choices;
}
