/*
 * Defines a Realm-stored option choice with a string primary key, a name and a long price, each
 * behind a realmGet$/realmSet$ pair that a managed proxy overrides.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardOptionChoiceRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card option choice.
 */
public class CardOptionChoice extends RealmObject implements CardOptionChoiceRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String PRICE_FIELD = "price";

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
	 * Price.
	 */
	public long price;

	//--------------------------------------------------------------------

	public CardOptionChoice() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
		// Must be unique among option choices, since it is the primary key;
		// RealmUtils.createObject gives it a random UUID string.
		return id;
	}

	@Override
	public void realmSet$id(String id) {
		this.id = id;
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$name() {
		// May be null on an unmanaged instance until set.
		return name;
	}

	@Override
	public void realmSet$name(String name) {
		this.name = name;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$price() {
		// The price is a long taken as given, with no sign or range check; an unmanaged instance
		// starts at zero.
		return price;
	}

	@Override
	public void realmSet$price(long price) {
		this.price = price;
	}

	//--------------------------------------------------------------------

}
