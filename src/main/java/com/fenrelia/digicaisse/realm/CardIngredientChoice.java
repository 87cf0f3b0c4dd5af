/*
 * Defines a Realm-stored choice for an ingredient, holding only a string primary key and a name.
 * getName and setName pass through realmGet$name and realmSet$name, so they use the database when
 * the instance is a managed proxy and the plain field otherwise.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardIngredientChoiceRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card ingredient choice.
 */
public class CardIngredientChoice extends RealmObject implements CardIngredientChoiceRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";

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

	//--------------------------------------------------------------------

	public CardIngredientChoice() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	public String getName() {
		return realmGet$name();
	}

	public void setName(String name) {
		realmSet$name(name);
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
		// As the primary key, the id must be unique among ingredient choices; it has no wrapper
		// getter, only this accessor.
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

}
