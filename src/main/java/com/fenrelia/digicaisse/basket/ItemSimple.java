/*
 * A catalog article built from Data.items that carries options, ingredients, notes, a quantity and
 * payment counters. addOption, addIngredient and setNotes extend the detail text and recompute the
 * guid, and addOption also raises the price. The guid is an MD5 of toJSON with quantity forced to
 * 1, so two basket lines with identical content match whatever their quantities. fromJSON rebuilds
 * a line from the new format and toOldJSON writes the legacy shape. Parcelable is implemented by
 * sending the toJSON string and parsing it back through the matching fromJSON.
 */
package com.fenrelia.digicaisse.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelia.digicaisse.Data;
import com.fenrelia.digicaisse.JsonParser;
import com.fenrelia.digicaisse.Log;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Price;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSimple extends BaseItem implements Parcelable {
    /**
     * When true, a cooked item without its own printer_ip takes the printer_ip of its category.
     */
    public static boolean USE_ONLINE_IP_INFORMATION = true;
    /**
     * The printer address used when none is configured; it is empty unless set elsewhere.
     */
    public static String DEFAUKT_KITCHEN_IP = "";

	/**
	 * Starts at 1 through changeQuantity in both constructors.
	 */
	public int quantity;
    public final List<Option> options = new ArrayList<>();
    /**
     * Stays null until the first addIngredient, so toJSON omits "ingredients" for items that have
     * none.
     */
    public List<Ingredient> ingredients;
    /**
     * Both numPaid and willBePaid are clamped to quantity whenever changeQuantity runs.
     */
    public int numPaid;
    public int willBePaid;

    /**
     * The catalog price before any option surcharges; ItemMenu.fromJSON subtracts it to get a
     * component's surcharge.
     */
    public long basePrice;
	public String description;
	public String id;
    public double tax;
    public boolean cook;
    public String guid;  // unique identifier for each item on the basket, based on the JSON from toJSON
    public int duplicationMode;
    public String idCat;
    public String idCatMenu;

    public boolean availableOnTheSpot;
    public boolean availableInTakeway;
    public boolean availableInDelivery;

    public String notes;
    /**
     * Gets one false entry for each unit added by changeQuantity.
     */
    public ArrayList<Boolean> isSelected = new ArrayList<>();

    /**
     * Set only for cooked items in the catalog constructor; otherwise it stays null there.
     */
    public String printerIP;

    // utilisé par les sous-classes
    protected ItemSimple() {
        // Raises quantity from 0 to 1 and adds one isSelected entry.
        changeQuantity(1);
    }

    public ItemSimple(String idItem) {
    	try {
            changeQuantity(1);
            JSONObject info = Data.items.getJSONObject(idItem);
            name = info.getString("name");
            detail = "";
            // price starts at the catalog price and grows with options; basePrice keeps the
            // catalog value.
            basePrice = price = Price.get(info, "price");
            id = idItem;
            tax = info.optDouble("tax", Price.DEFAULT_TAX);
            notes = "";
            cook = info.optBoolean("cook", false);
            // A missing short_description throws, which leaves the later fields unset and the guid
            // null; fromJSON recomputes the guid at the end anyway.
            description = info.getString("short_description");
            availableOnTheSpot = info.optBoolean("available_on_the_spot", true);
            availableInTakeway = info.optBoolean("available_takeaway", true);
            availableInDelivery = info.optBoolean("available_delivery", true);

            // Printer choice, used only for cooked items: the item's own printer_ip first. If that
            // is empty, the category's printer_ip is used when USE_ONLINE_IP_INFORMATION is true,
            // with "no printer" mapped to the default; otherwise the default is used.
            if(cook) {
                String printerIP = info.optString("printer_ip");
                if(!printerIP.isEmpty())
                    this.printerIP = printerIP;
                else if(USE_ONLINE_IP_INFORMATION) {
                    String categoryPrinterIP = Data.categories.getJSONObject(info.getString("idCat")).getString("printer_ip");
                    if(categoryPrinterIP.equals("no printer"))
                        categoryPrinterIP = DEFAUKT_KITCHEN_IP;
                    this.printerIP = categoryPrinterIP;
                }
                else
                    this.printerIP = DEFAUKT_KITCHEN_IP;

            }

            guid = computeGuid();
            duplicationMode = info.optInt("duplication_mode");
            idCat = info.optString("idCat", null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Ingredients change the detail text and the guid but not the price.
     */
    public void addIngredient(Ingredient ingredient) {
        if(ingredients == null) ingredients = new ArrayList<>();
        ingredients.add(ingredient);
        addToDescription(ingredient.description);
        guid = computeGuid();
    }

    public void addOption(Option option) {
        options.add(option);
        // The option's surcharge is added to price, while basePrice stays unchanged.
        price += option.price;
        addToDescription(option.description);
        guid = computeGuid();
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
        // Notes are trimmed and quoted in the detail, so " no salt " appends "\"no salt\"". Empty
        // notes are still stored, and the guid is still recomputed.
        if(!notes.isEmpty())
            addToDescription("\"" + notes.trim() + "\"");
        guid = computeGuid();
    }

    /**
     * Joins entries with commas: an empty detail plus "Large" gives "Large", and adding "Bacon"
     * gives "Large, Bacon". Empty strings are ignored.
     */
    protected void addToDescription(String str) {
        if(!str.isEmpty())
            this.detail = this.detail + (this.detail.isEmpty() ? "" : ", ") + str;
    }

    @Override
    public boolean isAvailableInThisMode(OrderType orderType) {
        boolean isAvailable;
        // Any order type other than the three listed counts as unavailable.
        switch(orderType) {
            case COMMANDE_SUR_PLACE: isAvailable = this.availableOnTheSpot; break;
            case COMMANDE_A_EMPORTER: isAvailable = this.availableInTakeway; break;
            case COMMANDE_A_LIVRER: isAvailable = this.availableInDelivery; break;
            default: isAvailable = false;
        }
        return isAvailable;
    }

    @Override
    public JSONObject toJSON() {
    	// Starts from the notes and options shared with the old format, then adds the new-format
    	// fields.
    	JSONObject item = toCommonJSON();
    	try {
            item.put("type", "item");
	    	item.put("id", id);
            item.put("quantity", quantity);
            item.put("price", Price.format(price));
            item.put("numPaid", numPaid);
            if(ingredients != null) {
                JSONArray ingredients = new JSONArray();
                for(Ingredient ingredient : this.ingredients)
                    ingredients.put(ingredient.toJSON());
                item.put("ingredients", ingredients);
            }
		} catch (JSONException ignore) { }
    	return item;
    }

    /**
     * The old shape has no price, numPaid or ingredients, and is keyed by "idItem", which
     * convertToNewFormat looks for.
     */
    public JSONObject toOldJSON() {
        JSONObject item = toCommonJSON();
        try {
            item.put("idItem", id);
            item.put("quantity", quantity);
        }
        catch(JSONException ignore) { }
        return item;
    }

    public JSONObject toCommonJSON() {
        JSONObject item = new JSONObject();
        try {
            item.put("notes", notes);
            JSONArray options = new JSONArray();
            for(Option option : this.options) {
                options.put(option.toJSON());
            }
            item.put("options", options);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Returns null when the id is not in Data.items. On a JSONException, such as a missing
     * "options" array, it returns the item as built so far.
     */
    public static ItemSimple fromJSON(JSONObject orderItem) {
        Log.msg("ItemSimple fromJSON called", orderItem);

        ItemSimple item = null;
        try {
            String id = orderItem.optString("id");
            if(!Data.items.has(id))
                return null;

            // The catalog constructor sets the name, prices and flags; the order data below is
            // then layered on top.
            item = new ItemSimple(orderItem.getString("id"));

            JSONArray itemIngredients = orderItem.optJSONArray("ingredients");
            if(itemIngredients != null) {
                for (int i = 0; i < itemIngredients.length(); i++) {
                    Ingredient ingredient = Ingredient.fromJSON(itemIngredients.getJSONObject(i));
                    if(ingredient != null) item.addIngredient(ingredient);
                }
            }

            JSONArray itemOptions = orderItem.getJSONArray("options");
            for(int i = 0; i < itemOptions.length(); i++) {
                Option option = Option.fromJSON(itemOptions.getJSONObject(i));
                if(option != null) item.addOption(option);
            }

            if(!orderItem.isNull("notes")) item.setNotes(orderItem.optString("notes"));
            // Quantity is already 1, so only the difference is added: a stored quantity of 4 gives
            // changeQuantity(3).
            item.changeQuantity(orderItem.optInt("quantity", 1) - 1);
            item.numPaid = orderItem.optInt("numPaid");
            // An explicit stored price replaces the catalog price plus option surcharges.
            if(!orderItem.isNull("price")) item.price = Price.get(orderItem, "price");
            item.guid = item.computeGuid();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Calls the runtime class's toJSON, so subclass fields such as menu components are part of the
     * hash. The old quantity is put back afterwards. Returns null if MD5 is unavailable.
     */
    public String computeGuid() {
        String guid = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            int oldQuantity = quantity;
            quantity = 1; // temporarily set quantity to 1 so that the guid does not depend on the quantity
            md.update(toJSON().toString().getBytes());
            quantity = oldQuantity;
            // %032x pads with leading zeros, so the guid is always 32 hex digits.
            guid = String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return guid;
    }

    /**
     * The offset may be negative. Example: with quantity 3 and numPaid 3, changeQuantity(-1)
     * leaves quantity 2 and numPaid 2.
     */
    public void changeQuantity(int quantityOffset) {
        if(quantityOffset > 0)
            for(int i = 0; i < quantityOffset; i++)
                isSelected.add(false);

        quantity += quantityOffset;

        // Si la quantité diminue, numPaid et willBePaid ne doivent pas la dépasser
        if(numPaid > quantity) numPaid = quantity;
        if(willBePaid > quantity) willBePaid = quantity;
    }


    /**
	 * PARCELABLE
 	*/

    public static final Parcelable.Creator<ItemSimple> CREATOR = new Creator<ItemSimple>() {

		@Override
		public ItemSimple[] newArray(int size) {
			return new ItemSimple[size];
		}

		@Override
		public ItemSimple createFromParcel(Parcel in) {
            // The type defaults to "item", and any type other than item or menu is rebuilt as a
            // custom line. Items and menus are rebuilt from the catalog by id, so the result is
            // null when the id is not in Data.items or Data.menus.
            JSONObject itemAsJSON = JsonParser.parse(in.readString());
            ItemSimple item;
            switch(itemAsJSON.optString("type", "item")) {
                case "item": item = ItemSimple.fromJSON(itemAsJSON); break;
                case "menu": item = ItemMenu.fromJSON(itemAsJSON); break;
                default: item = ItemCustom.fromJSON(itemAsJSON);
            }
			return item;
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only what toJSON writes is sent. willBePaid and the isSelected entries are not carried,
		// and printerIP is looked up again from the catalog on arrival.
		out.writeString(toJSON().toString());
	}
}
