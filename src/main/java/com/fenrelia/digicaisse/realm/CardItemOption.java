/*
 * Defines a Realm-stored record that ties one CardItem to one CardOption and holds a list of
 * CardOptionChoice links, under its own string primary key. The accessors read and write plain
 * fields on unmanaged instances. Nothing here checks that the chosen entries belong to the
 * option's choices or that their count lies between the option's min and max.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardItemOptionRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card item option.
 */
public class CardItemOption extends RealmObject implements CardItemOptionRealmProxyInterface {

	public static final String ID_FIELD = "id";
	public static final String ITEM_FIELD = "item";
	public static final String OPTION_FIELD = "option";
	public static final String CHOICES_FIELD = "choices";

	//--------------------------------------------------------------------

	/**
	 * Identifier.
	 */
	@PrimaryKey
	public String id;

	/**
	 * Item.
	 */
	public CardItem item;

	/**
	 * Option.
	 */
	public CardOption option;

	/**
	 * Choices.
	 */
	public RealmList<CardOptionChoice> choices;

	//--------------------------------------------------------------------

	public CardItemOption() {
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
	public CardItem realmGet$item() {
		// item and option are single links and may be null; on an unmanaged instance they start
		// null.
		return item;
	}

	@Override
	public void realmSet$item(CardItem item) {
		this.item = item;
	}

	//--------------------------------------------------------------------

	@Override
	public CardOption realmGet$option() {
		return option;
	}

	@Override
	public void realmSet$option(CardOption option) {
		this.option = option;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardOptionChoice> realmGet$choices() {
		// The choices list may hold the same choice more than once, since nothing here rejects
		// duplicates.
		return choices;
	}

	@Override
	public void realmSet$choices(RealmList<CardOptionChoice> choices) {
		this.choices = choices;
	}

	//--------------------------------------------------------------------

}
