/*
 * Defines a Realm-stored sellable item: a string primary key, a name, sixteen price fields, a
 * color, a position, two multi-price flags, and link lists to options, ingredients, printers and
 * sections. The prices form a base price plus three sizes (Junior, Senior, Mega) for each of the
 * base, delivery, on-the-spot and takeaway variants; nothing in this class chooses among them.
 * Every field has a realmGet$/realmSet$ pair that works on the plain field for unmanaged instances
 * and is overridden by managed proxies.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.CardItemRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * Card item.
 */
public class CardItem extends RealmObject implements CardItemRealmProxyInterface {

	/**
	 * Each constant matches a stored field name exactly, so a field rename must update its
	 * constant.
	 */
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	/**
	 * The price constants follow a grid: a variant prefix (none, Delivery, OnTheSpot, Takeaway)
	 * followed by an optional size suffix (Junior, Senior, Mega), sixteen names in all.
	 */
	public static final String PRICE_FIELD = "price";
	public static final String PRICE_JUNIOR_FIELD = "priceJunior";
	public static final String PRICE_SENIOR_FIELD = "priceSenior";
	public static final String PRICE_MEGA_FIELD = "priceMega";
	public static final String PRICE_DELIVERY_FIELD = "priceDelivery";
	public static final String PRICE_DELIVERY_JUNIOR_FIELD = "priceDeliveryJunior";
	public static final String PRICE_DELIVERY_SENIOR_FIELD = "priceDeliverySenior";
	public static final String PRICE_DELIVERY_MEGA_FIELD = "priceDeliveryMega";
	public static final String PRICE_ON_THE_SPOT_FIELD = "priceOnTheSpot";
	public static final String PRICE_ON_THE_SPOT_JUNIOR_FIELD = "priceOnTheSpotJunior";
	public static final String PRICE_ON_THE_SPOT_SENIOR_FIELD = "priceOnTheSpotSenior";
	public static final String PRICE_ON_THE_SPOT_MEGA_FIELD = "priceOnTheSpotMega";
	public static final String PRICE_TAKEAWAY_FIELD = "priceTakeaway";
	public static final String PRICE_TAKEAWAY_JUNIOR_FIELD = "priceTakeawayJunior";
	public static final String PRICE_TAKEAWAY_SENIOR_FIELD = "priceTakeawaySenior";
	public static final String PRICE_TAKEAWAY_MEGA_FIELD = "priceTakeawayMega";
	/**
	 * options, ingredients, printers and sections name link lists rather than scalar fields.
	 */
	public static final String OPTIONS_FIELD = "options";
	public static final String COLOR_FIELD = "color";
	public static final String INGREDIENTS_FIELD = "ingredients";
	public static final String PRINTERS_FIELD = "printers";
	public static final String SECTIONS_FIELD = "sections";
	/**
	 * The two multi-price flags are plain booleans; nothing here ties them to which price fields
	 * are filled.
	 */
	public static final String MULTI_PRICE_BY_SIZE_FIELD = "multiPriceBySize";
	public static final String MULTI_PRICE_BY_TYPE_FIELD = "multiPriceByType";
	/**
	 * position is an int kept as given, with no uniqueness or range check in this class.
	 */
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
	 * Price.
	 */
	public long price;

	/**
	 * Price for small size.
	 */
	public long priceJunior;

	/**
	 * Price for medium size.
	 */
	public long priceSenior;

	/**
	 * Price for big size.
	 */
	public long priceMega;

	/**
	 * Price for delivery.
	 */
	public long priceDelivery;

	/**
	 * Price for delivery for small size.
	 */
	public long priceDeliveryJunior;

	/**
	 * Price for delivery for medium size.
	 */
	public long priceDeliverySenior;

	/**
	 * Price for delivery for big size.
	 */
	public long priceDeliveryMega;

	/**
	 * Price on the spot.
	 */
	public long priceOnTheSpot;

	/**
	 * Price on the spot for small size.
	 */
	public long priceOnTheSpotJunior;

	/**
	 * Price on the spot for medium size.
	 */
	public long priceOnTheSpotSenior;

	/**
	 * Price on the spot for big size.
	 */
	public long priceOnTheSpotMega;

	/**
	 * Price takeaway.
	 */
	public long priceTakeaway;

	/**
	 * Price takeaway for small size.
	 */
	public long priceTakeawayJunior;

	/**
	 * Price takeaway for medium size.
	 */
	public long priceTakeawaySenior;

	/**
	 * Price takeaway for big size.
	 */
	public long priceTakeawayMega;

	/**
	 * Options.
	 */
	public RealmList<CardOption> options;

	/**
	 * Color.
	 */
	public int color;

	/**
	 * Ingredients.
	 */
	public RealmList<CardIngredient> ingredients;

	/**
	 * Printers.
	 */
	public RealmList<CardPrinter> printers;

	/**
	 * Sections.
	 */
	public RealmList<CardSection> sections;

	/**
	 * Multiprice for size.
	 */
	public boolean multiPriceBySize;

	/**
	 * Multiprice for type.
	 */
	public boolean multiPriceByType;

	/**
	 * Position.
	 */
	public int position;

	//--------------------------------------------------------------------

	public CardItem() {
		// Managed proxies attach their Realm context here
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$id() {
		// The id is the primary key and must be unique among items; RealmUtils.createObject
		// supplies a random UUID string.
		return id;
	}

	@Override
	public void realmSet$id(String id) {
		this.id = id;
	}

	//--------------------------------------------------------------------

	@Override
	public String realmGet$name() {
		// name may be null on an unmanaged instance, since the field starts uninitialized.
		return name;
	}

	@Override
	public void realmSet$name(String name) {
		this.name = name;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceSenior() {
		// The accessor pairs are not in field-declaration order, with Senior and Mega before the
		// base price; this order has no effect on what is stored.
		return priceSenior;
	}

	@Override
	public void realmSet$priceSenior(long priceSenior) {
		this.priceSenior = priceSenior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceMega() {
		return priceMega;
	}

	@Override
	public void realmSet$priceMega(long priceMega) {
		this.priceMega = priceMega;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$price() {
		// Prices are longs stored exactly as given; this class applies no unit, sign or range
		// check.
		return price;
	}

	@Override
	public void realmSet$price(long price) {
		this.price = price;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceJunior() {
		// The Junior, Senior and Mega prices are independent fields; none is derived from the base
		// price.
		return priceJunior;
	}

	@Override
	public void realmSet$priceJunior(long priceJunior) {
		this.priceJunior = priceJunior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceDelivery() {
		// Delivery prices mirror the base grid: one unsized value plus three sized values.
		return priceDelivery;
	}

	@Override
	public void realmSet$priceDelivery(long priceDelivery) {
		this.priceDelivery = priceDelivery;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceDeliveryJunior() {
		// Sized delivery prices are separate fields, so a Junior delivery price need not relate to
		// priceJunior.
		return priceDeliveryJunior;
	}

	@Override
	public void realmSet$priceDeliveryJunior(long priceDeliveryJunior) {
		this.priceDeliveryJunior = priceDeliveryJunior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceDeliverySenior() {
		return priceDeliverySenior;
	}

	@Override
	public void realmSet$priceDeliverySenior(long priceDeliverySenior) {
		this.priceDeliverySenior = priceDeliverySenior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceDeliveryMega() {
		return priceDeliveryMega;
	}

	@Override
	public void realmSet$priceDeliveryMega(long priceDeliveryMega) {
		this.priceDeliveryMega = priceDeliveryMega;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceOnTheSpot() {
		// On-the-spot prices repeat the same four-field pattern as delivery.
		return priceOnTheSpot;
	}

	@Override
	public void realmSet$priceOnTheSpot(long priceOnTheSpot) {
		this.priceOnTheSpot = priceOnTheSpot;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceOnTheSpotJunior() {
		// Each sized on-the-spot value is read and written on its own; setting one leaves the
		// others unchanged.
		return priceOnTheSpotJunior;
	}

	@Override
	public void realmSet$priceOnTheSpotJunior(long priceOnTheSpotJunior) {
		this.priceOnTheSpotJunior = priceOnTheSpotJunior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceOnTheSpotSenior() {
		return priceOnTheSpotSenior;
	}

	@Override
	public void realmSet$priceOnTheSpotSenior(long priceOnTheSpotSenior) {
		this.priceOnTheSpotSenior = priceOnTheSpotSenior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceOnTheSpotMega() {
		return priceOnTheSpotMega;
	}

	@Override
	public void realmSet$priceOnTheSpotMega(long priceOnTheSpotMega) {
		this.priceOnTheSpotMega = priceOnTheSpotMega;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceTakeaway() {
		// Takeaway prices complete the grid, giving four variants of four prices each, sixteen in
		// total.
		return priceTakeaway;
	}

	@Override
	public void realmSet$priceTakeaway(long priceTakeaway) {
		this.priceTakeaway = priceTakeaway;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceTakeawayJunior() {
		// Takeaway sizes, like the others, are zero on a new unmanaged instance, as long fields
		// start at zero.
		return priceTakeawayJunior;
	}

	@Override
	public void realmSet$priceTakeawayJunior(long priceTakeawayJunior) {
		this.priceTakeawayJunior = priceTakeawayJunior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceTakeawaySenior() {
		return priceTakeawaySenior;
	}

	@Override
	public void realmSet$priceTakeawaySenior(long priceTakeawaySenior) {
		this.priceTakeawaySenior = priceTakeawaySenior;
	}

	//--------------------------------------------------------------------

	@Override
	public long realmGet$priceTakeawayMega() {
		return priceTakeawayMega;
	}

	@Override
	public void realmSet$priceTakeawayMega(long priceTakeawayMega) {
		this.priceTakeawayMega = priceTakeawayMega;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardOption> realmGet$options() {
		// On an unmanaged instance every link list, options included, is null until assigned.
		return options;
	}

	/**
	 * Setting replaces the whole list reference; on an unmanaged instance the caller's list object
	 * itself is held.
	 */
	@Override
	public void realmSet$options(RealmList<CardOption> options) {
		this.options = options;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$color() {
		// color is a plain int with no validation here.
		return color;
	}

	@Override
	public void realmSet$color(int color) {
		this.color = color;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardIngredient> realmGet$ingredients() {
		// Returns the ingredients list itself, so edits to it change this item's links directly.
		return ingredients;
	}

	@Override
	public void realmSet$ingredients(RealmList<CardIngredient> ingredients) {
		this.ingredients = ingredients;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardPrinter> realmGet$printers() {
		// Items carry their own printers list, separate from the printers list on CardCategory;
		// nothing here merges the two.
		return printers;
	}

	@Override
	public void realmSet$printers(RealmList<CardPrinter> printers) {
		this.printers = printers;
	}

	//--------------------------------------------------------------------

	@Override
	public boolean realmGet$multiPriceBySize() {
		// Returns the stored flag only; no method in this class reads it to pick a price.
		return multiPriceBySize;
	}

	@Override
	public void realmSet$multiPriceBySize(boolean multiPriceBySize) {
		this.multiPriceBySize = multiPriceBySize;
	}

	//--------------------------------------------------------------------

	@Override
	public boolean realmGet$multiPriceByType() {
		// multiPriceByType is independent of multiPriceBySize, and both can be true at once.
		return multiPriceByType;
	}

	@Override
	public void realmSet$multiPriceByType(boolean multiPriceByType) {
		this.multiPriceByType = multiPriceByType;
	}

	//--------------------------------------------------------------------

	@Override
	public RealmList<CardSection> realmGet$sections() {
		// Sections hold lists of CardItem, so an item can reach other items through its sections.
		return sections;
	}

	/**
	 * On an unmanaged instance, assigning sections replaces the reference without copying items
	 * into a new list.
	 */
	@Override
	public void realmSet$sections(RealmList<CardSection> sections) {
		this.sections = sections;
	}

	//--------------------------------------------------------------------

	@Override
	public int realmGet$position() {
		// Position reads and writes go straight to the field, with no reordering of other items.
		return position;
	}

	@Override
	public void realmSet$position(int position) {
		this.position = position;
	}

	//--------------------------------------------------------------------

}
