/*
 * Defines a Realm-stored option group with a string primary key, a name, min and max bounds, a
 * position, and a list of CardOptionChoice links. Every field has a realmGet$/realmSet$ pair over
 * its plain field, which a managed proxy overrides to use the database.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardOptionRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card option.
 */
public class CardOption extends RealmObject implements CardOptionRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	/**
	 * MIN_FIELD and MAX_FIELD name the int bounds; each is stored as given.
	 */
	public static final String MIN_FIELD = "min";
	public static final String MAX_FIELD = "max";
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
	 * Min choices.
	 */
	public int min;

	/**
	 * Max choices.
	 */
	public int max;

	/**
	 * Choices.
	 */
	public RealmList<CardOptionChoice> choices;

	/**
	 * Position.
	 */
	public int position;

	//--------------------------------------------------------------------

	public CardOption() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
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
	public int realmGet$min() {
		// min is not checked against max or against the size of choices; a min of 3 with 2 choices
		// is stored as is.
		return min;
	}

	@Override
	public void realmSet$min(int min) {
		this.min = min;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$max() {
		// max has no bound either: zero, a negative value, or a value larger than the choice count
		// is kept unchanged.
		return max;
	}

	@Override
	public void realmSet$max(int max) {
		this.max = max;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardOptionChoice> realmGet$choices() {
		// CardItemOption holds selections of the same CardOptionChoice type, and no code here
		// links the two lists.
		return choices;
	}

	@Override
	public void realmSet$choices(RealmList<CardOptionChoice> choices) {
		this.choices = choices;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$position() {
		// position is kept as given, and uniqueness among options is not enforced here.
		return position;
	}

	@Override
	public void realmSet$position(int position) {
		this.position = position;
	}

	//--------------------------------------------------------------------

}
