/*
 * Defines a Realm-stored card category: a record keyed by a string, with a name, a color, a
 * position, and link lists to CardItem and CardPrinter objects. Each field has a
 * realmGet$/realmSet$ pair that in this class reads or writes the plain field, which is what an
 * unmanaged instance uses; a managed proxy overrides these accessors to go through the database.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardCategoryRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card category.
 */
public class CardCategory extends RealmObject implements CardCategoryRealmProxyInterface {

	/**
	 * These constants spell the stored field names as strings, so renaming a field means updating
	 * its constant too.
	 */
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String COLOR_FIELD = "color";
	public static final String ITEMS_FIELD = "items";
	public static final String PRINTERS_FIELD = "printers";
	public static final String POSITION_FIELD = "position";

	//--------------------------------------------------------------------

	/**
	 * Identifier.
	 */
	@PrimaryKey
	public String id;

	/**
	 * Name.
	 */
	public String name;

	/**
	 * Color.
	 */
	public int color;

	/**
	 * Items.
	 */
	public RealmList<CardItem> items;

	/**
	 * Printers.
	 */
	public RealmList<CardPrinter> printers;

	/**
	 * Position.
	 */
	public int position;

	//--------------------------------------------------------------------

	public CardCategory() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
		// The id is the primary key, so it must be unique among categories;
		// RealmUtils.createObject fills it with a random UUID string.
		return id;
	}

	@Override
	public void realmSet$id(String id) {
		this.id = id;
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$name() {
		return name;
	}

	@Override
	public void realmSet$name(String name) {
		this.name = name;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$color() {
		return color;
	}

	@Override
	public void realmSet$color(int color) {
		this.color = color;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardItem> realmGet$items() {
		// Returns null on an unmanaged instance until a list is assigned, because the field is
		// never initialized here.
		return items;
	}

	@Override
	public void realmSet$items(RealmList<CardItem> items) {
		this.items = items;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardPrinter> realmGet$printers() {
		return printers;
	}

	@Override
	public void realmSet$printers(RealmList<CardPrinter> printers) {
		this.printers = printers;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$position() {
		// position is stored as given; nothing in this class keeps positions unique or contiguous
		// across categories.
		return position;
	}

	@Override
	public void realmSet$position(int position) {
		this.position = position;
	}

	//--------------------------------------------------------------------

}
