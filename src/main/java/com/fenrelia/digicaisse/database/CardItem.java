/*
 * Row of the card_items table for one item. It holds the name, colour, tax, sort position and a
 * category id. Prices fill sixteen long columns, a 4 by 4 grid crossing no type, on the spot,
 * delivery and takeaway with no variant, mega, senior and junior. For example, price is the plain
 * price and priceDeliveryJunior is the delivery junior cell. Two boolean flags sit beside the
 * grid, and three collections of ints are kept only in memory.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "card_items")
public class CardItem {
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String PRICE_FIELD = "price";
	public static final String COLOR_FIELD = "color";
	public static final String CATEGORY_FIELD = "category";
	public static final String TAX_FIELD = "tax";
	public static final String MULTI_PRICE_BY_SIZE_FIELD = "multi_price_by_size";
	public static final String MULTI_PRICE_BY_TYPE_FIELD = "multi_price_by_type";
	public static final String PRICE_MEGA_FIELD = "price_mega";
	public static final String PRICE_SENIOR_FIELD = "price_senior";
	public static final String PRICE_JUNIOR_FIELD = "price_junior";
	public static final String PRICE_ON_THE_SPOT_FIELD = "price_on_the_spot";
	public static final String PRICE_ON_THE_SPOT_MEGA_FIELD = "price_on_the_spot_mega";
	public static final String PRICE_ON_THE_SPOT_SENIOR_FIELD = "price_on_the_spot_senior";
	public static final String PRICE_ON_THE_SPOT_JUNIOR_FIELD = "price_on_the_spot_junior";
	public static final String PRICE_DELIVERY_FIELD = "price_delivery";
	public static final String PRICE_DELIVERY_MEGA_FIELD = "price_delivery_mega";
	public static final String PRICE_DELIVERY_SENIOR_FIELD = "price_delivery_senior";
	public static final String PRICE_DELIVERY_JUNIOR_FIELD = "price_delivery_junior";
	public static final String PRICE_TAKEAWAY_FIELD = "price_takeaway";
	public static final String PRICE_TAKEAWAY_MEGA_FIELD = "price_takeaway_mega";
	public static final String PRICE_TAKEAWAY_SENIOR_FIELD = "price_takeaway_senior";
	public static final String PRICE_TAKEAWAY_JUNIOR_FIELD = "price_takeaway_junior";
	public static final String POSITION_FIELD = "position";

	/**
	 * Assigned by the database on insert because of generatedId.
	 */
	@DatabaseField(columnName = ID_FIELD, generatedId = true)
	public int id;

	@DatabaseField(columnName = NAME_FIELD)
	public String name;

	/**
	 * Prices here are longs, as in CardOptionChoice and ClientPrices, so the same units can be
	 * compared across them.
	 */
	@DatabaseField(columnName = PRICE_FIELD)
	public long price;

	@DatabaseField(columnName = COLOR_FIELD)
	public int color;

	/**
	 * A plain int column, not an ORMLite foreign field, so nothing loads or checks a CardCategory
	 * row from it.
	 */
	@DatabaseField(columnName = CATEGORY_FIELD)
	public int category;

	@DatabaseField(columnName = TAX_FIELD)
	public double tax;

	/**
	 * The two flags are stored columns only. No code in this class reads them to choose among the
	 * price columns.
	 */
	@DatabaseField(columnName = MULTI_PRICE_BY_SIZE_FIELD)
	public boolean multiPriceBySize;

	@DatabaseField(columnName = MULTI_PRICE_BY_TYPE_FIELD)
	public boolean multiPriceByType;

	@DatabaseField(columnName = PRICE_MEGA_FIELD)
	public long priceMega;

	@DatabaseField(columnName = PRICE_SENIOR_FIELD)
	public long priceSenior;

	@DatabaseField(columnName = PRICE_JUNIOR_FIELD)
	public long priceJunior;

	/**
	 * The four on-the-spot, delivery and takeaway groups repeat the same plain, mega, senior,
	 * junior order as the first four price columns.
	 */
	@DatabaseField(columnName = PRICE_ON_THE_SPOT_FIELD)
	public long priceOnTheSpot;

	@DatabaseField(columnName = PRICE_ON_THE_SPOT_MEGA_FIELD)
	public long priceOnTheSpotMega;

	@DatabaseField(columnName = PRICE_ON_THE_SPOT_SENIOR_FIELD)
	public long priceOnTheSpotSenior;

	@DatabaseField(columnName = PRICE_ON_THE_SPOT_JUNIOR_FIELD)
	public long priceOnTheSpotJunior;

	@DatabaseField(columnName = PRICE_DELIVERY_FIELD)
	public long priceDelivery;

	@DatabaseField(columnName = PRICE_DELIVERY_MEGA_FIELD)
	public long priceDeliveryMega;

	@DatabaseField(columnName = PRICE_DELIVERY_SENIOR_FIELD)
	public long priceDeliverySenior;

	@DatabaseField(columnName = PRICE_DELIVERY_JUNIOR_FIELD)
	public long priceDeliveryJunior;

	@DatabaseField(columnName = PRICE_TAKEAWAY_FIELD)
	public long priceTakeaway;

	@DatabaseField(columnName = PRICE_TAKEAWAY_MEGA_FIELD)
	public long priceTakeawayMega;

	@DatabaseField(columnName = PRICE_TAKEAWAY_SENIOR_FIELD)
	public long priceTakeawaySenior;

	@DatabaseField(columnName = PRICE_TAKEAWAY_JUNIOR_FIELD)
	public long priceTakeawayJunior;

	@DatabaseField(columnName = POSITION_FIELD)
	public int position;

	/**
	 * These three collections carry no annotation, so ORMLite ignores them. On a loaded item they
	 * stay null until code fills them.
	 */
	public Map<Integer, List<Integer>> ingredients;
	public List<Integer> sections;
	public List<Integer> options;
}
