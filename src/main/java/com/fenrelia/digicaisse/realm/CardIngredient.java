/*
 * Defines a Realm-stored ingredient with a string primary key, a name, a position and a list of
 * CardIngredientChoice links. Alongside the realmGet$/realmSet$ accessors it offers plain getters
 * and setters that route through those accessors rather than the fields. The same calls therefore
 * work on unmanaged instances and on managed proxies that override the accessors.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardIngredientRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card ingredient.
 */
public class CardIngredient extends RealmObject implements CardIngredientRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String CHOICES_FIELD = "choices";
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
	 * Choices.
	 */
	public RealmList<CardIngredientChoice> choices;

	/**
	 * Position.
	 */
	public int position;

	//--------------------------------------------------------------------

	public CardIngredient() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	public String getName() {
		// Reads through realmGet$name, so a managed proxy's override supplies the stored value
		// instead of the Java field.
		return realmGet$name();
	}

	public void setName(String name) {
		realmSet$name(name);
	}

	/**
	 * There is no setChoices; the list is changed in place, or replaced through realmSet$choices.
	 */
	public RealmList<CardIngredientChoice> getChoices() {
		return realmGet$choices();
	}

	public int getPosition() {
		return realmGet$position();
	}

	public void setPosition(int position) {
		realmSet$position(position);
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
		// The id must be unique among ingredients because it is the primary key; no wrapper getter
		// exists for it besides this accessor.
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
	public RealmList<CardIngredientChoice> realmGet$choices() {
		return choices;
	}

	@Override
	public void realmSet$choices(RealmList<CardIngredientChoice> choices) {
		this.choices = choices;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$position() {
		// Returned as stored; getPosition and setPosition are thin wrappers over this pair.
		return position;
	}

	@Override
	public void realmSet$position(int position) {
		this.position = position;
	}

	//--------------------------------------------------------------------

}
