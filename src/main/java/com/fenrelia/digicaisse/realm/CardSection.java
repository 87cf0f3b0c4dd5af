/*
 * Defines a Realm-stored section with a string primary key, a name, a position and a list of
 * CardItem links named choices. CardItem in turn lists CardSection objects, so items and sections
 * can refer to each other in either direction. Code that walks them recursively can reach the same
 * object again.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardSectionRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card section.
 */
public class CardSection extends RealmObject implements CardSectionRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	/**
	 * CHOICES_FIELD names the list of CardItem links, not a list of option choices.
	 */
	public static final String CHOICES_FIELD = "choices";
	public static final String OPTION_FIELD = "position";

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
	public RealmList<CardItem> choices;

	/**
	 * Position.
	 */
	public int position;

	//--------------------------------------------------------------------

	public CardSection() {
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
	public RealmList<CardItem> realmGet$choices() {
		// Returns the item list itself; on an unmanaged instance it is null until assigned.
		return choices;
	}

	@Override
	public void realmSet$choices(RealmList<CardItem> choices) {
		this.choices = choices;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$position() {
		// position is stored as given, with no check against other sections.
		return position;
	}

	@Override
	public void realmSet$position(int position) {
		this.position = position;
	}

	//--------------------------------------------------------------------

}
