/*
 * Defines a Realm-stored printer record with a string primary key, a name, a string ref, an int
 * baud rate and an int type. Each field sits behind a realmGet$/realmSet$ pair over the plain
 * field, overridden by managed proxies. CardCategory and CardItem link to printers through their
 * printer lists.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardPrinterRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card printer.
 */
public class CardPrinter extends RealmObject implements CardPrinterRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String REF_FIELD = "ref";
	public static final String TYPE_FIELD = "type";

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
	 * Reference.
	 */
	public String ref;

	/**
	 * Baud rate.
	 */
	public int baudRate;

	/**
	 * Type.
	 */
	public int type;

	//--------------------------------------------------------------------

	public CardPrinter() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
		// The id is the primary key and must be unique among printers.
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
	public String realmGet$ref() {
		// ref is a free string with no format check here.
		return ref;
	}

	@Override
	public void realmSet$ref(String ref) {
		this.ref = ref;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$baudRate() {
		// baudRate is any int; zero and negative values are stored unchanged.
		return baudRate;
	}

	@Override
	public void realmSet$baudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$type() {
		// type is a plain int with no enum or range check in this class.
		return type;
	}

	@Override
	public void realmSet$type(int type) {
		this.type = type;
	}

	//--------------------------------------------------------------------

}
