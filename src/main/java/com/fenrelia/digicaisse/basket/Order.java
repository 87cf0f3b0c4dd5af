/*
 * Order holds a basket of BaseItem entries together with table, customer, delivery and payment
 * details, and converts it to and from JSON. addItem, addItems, setItem and removeItem recompute
 * totalPrice through calculateTotal and adjust the private count of items to cook; editing items
 * directly does neither. toJSON writes the items twice, once in an older items/menus split and
 * once as a new_format list, and nests most customer and payment data under an "order" object.
 * fromJSON reads that layout back and fills defaults for absent keys. Parcelling goes through the
 * same JSON string.
 */
package com.fenrelia.digicaisse.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrelia.digicaisse.Address;
import com.fenrelia.digicaisse.JsonParser;
import com.fenrelia.digicaisse.OrderStatus;
import com.fenrelia.digicaisse.OrderType;
import com.fenrelia.digicaisse.Payment;
import com.fenrelia.digicaisse.Price;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {
    /**
     * The copy holds only what toJSON writes. For example, order_ready is not written, so ready
     * comes back as 0, and previousItems is extracted again from the items.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            JSONObject itemAsJSON = JsonParser.parse(in.readString());
            return Order.fromJSON(itemAsJSON);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    /**
     * Sentinel for id and idLocal while the order has no identifier; toJSON leaves out idCommande
     * and idLocal while they hold it.
     */
    public static final int NEW_ORDER = -1;

    public final List<BaseItem> items = new LinkedList<BaseItem>();

    /**
     * Counts ItemSimple entries whose cook flag is set, one per entry whatever its quantity. Only
     * the add, set and remove methods change it.
     */
    private int numItemsToCook;
    /**
     * Filled only by fromJSON; neither the total nor the cook count looks at it.
     */
    public final List<BaseItem> previousItems = new LinkedList<BaseItem>();

    public int id;
    public int idLocal;

    public OrderType type;
    public long totalPrice;
    /**
     * Total as read from total_price by fromJSON, kept apart from totalPrice, which calculateTotal
     * rebuilds from items.
     */
    public long jsonTotalPrice;
    public long ready;
    public int table;
    public int cutlery;
    /**
     * Stored under the customer_number key, with "-99" as the default both here and in fromJSON.
     */
    public String orderCutlery;
    public int idClient;
    public String cancelReason;

    public String customerPhone;
    public Address customerAddress;
    public String customerEmail;
    public String customerName;
    public String deliveryGuy;
    public long deliveryPrice;

    public Payment payment;
    /**
     * Per-method payment amounts, written through Price.format under "payments" in the nested
     * order object.
     */
    public long cb;
    public long cash;
    public long tr;
    public long avoir;
    public long check;
    public long credit;

    public OrderStatus status;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The -1 values for ids, table, cutlery and client and the "-99" customer number match the
     * defaults fromJSON uses for absent keys.
     */
    public Order(OrderType orderType) {
        this.type = orderType;
        this.id = NEW_ORDER;
        this.idLocal = NEW_ORDER;
        this.status = OrderStatus.COMMANDE_RECUE;
        this.payment = Payment.CASH;
        this.table = -1;
        this.cutlery = -1;
        this.orderCutlery = "-99";
        this.idClient = -1;
        this.cancelReason = "";
    }

    /**
     * Name and delivery price are left in place; only phone, address and email are cleared.
     */
    public void clearDeliveryData() {
        customerPhone = null;
        customerAddress = null;
        customerEmail = null;
    }

    /**
     * Each call recomputes the whole total and adds one to the cook count for a cooked ItemSimple,
     * whatever its quantity.
     */
    public void addItem(BaseItem newItem) {
        items.add(newItem);
        calculateTotal();
        if (newItem instanceof ItemSimple)
            if (((ItemSimple) newItem).cook)
                numItemsToCook++;
    }

    /**
     * The total is recomputed once for the whole batch, not once per item.
     */
    public void addItems(List<BaseItem> newItems) {
        items.addAll(newItems);
        calculateTotal();
        for (BaseItem newItem : newItems)
            if (newItem instanceof ItemSimple)
                if (((ItemSimple) newItem).cook)
                    numItemsToCook++;
    }

    /**
     * The old entry's cook contribution is removed before the new one's is added, so replacing a
     * cooked item with another cooked item leaves the count unchanged. An out-of-range pos throws
     * from items.get before anything changes.
     */
    public void setItem(int pos, BaseItem newItem) {
        BaseItem currentItem = items.get(pos);
        if (currentItem instanceof ItemSimple)
            if (((ItemSimple) currentItem).cook)
                numItemsToCook--;
        items.set(pos, newItem);
        calculateTotal();
        if (newItem instanceof ItemSimple)
            if (((ItemSimple) newItem).cook)
                numItemsToCook++;
    }

    public void removeItem(int position) {
        BaseItem item = items.remove(position);
        calculateTotal();
        if (item instanceof ItemSimple)
            if (((ItemSimple) item).cook)
                numItemsToCook--;
    }

    /**
     * Removes the first element equal to baseItem; the cook count is lowered according to the
     * argument's own cook flag.
     */
    public void removeItem(BaseItem baseItem) {
        items.remove(baseItem);
        calculateTotal();
        if (baseItem instanceof ItemSimple)
            if (((ItemSimple) baseItem).cook)
                numItemsToCook--;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public boolean hasCookItems() {
        return numItemsToCook > 0;
    }

    public boolean hasDiscounts() {
        for (BaseItem item : items) {
            if (item instanceof ItemFixedDiscount || item instanceof ItemPercentDiscount)
                return true;
        }
        return false;
    }

    /**
     * Sums quantities, whereas the cook count counts entries: two entries with quantities 3 and 2
     * give 5 here.
     */
    public int getNumItemSimple() {
        int numItemSimple = 0;
        for (BaseItem item : items) {
            if (item instanceof ItemSimple) {
                numItemSimple += ((ItemSimple) item).quantity;
            }
        }
        return numItemSimple;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray orderItems = new JSONArray();
            JSONArray orderMenus = new JSONArray();
            JSONArray newOrderFormat = new JSONArray();
            for (BaseItem item : items) {
                // Menus are tested first, so an object matching both types goes only into menus. A
                // simple item whose toOldJSON returns null is left out of items but still appears
                // in new_format.
                if (item instanceof ItemMenu) {
                    orderMenus.put(((ItemMenu) item).toOldJSON());
                } else if (item instanceof ItemSimple) {
                    JSONObject oldJSON = ((ItemSimple) item).toOldJSON();
                    if (oldJSON != null) {
                        orderItems.put(oldJSON);
                    }
                }
                JSONObject itemAsJSON = item.toJSON();
                newOrderFormat.put(itemAsJSON);
            }

            JSONObject order = new JSONObject();
            order.put("items", orderItems);
            order.put("menus", orderMenus);
            order.put("new_format", newOrderFormat);
            JSONObject payments = new JSONObject();
            payments.put("cb", Price.format(cb));
            payments.put("cash", Price.format(cash));
            payments.put("tr", Price.format(tr));
            payments.put("avoir", Price.format(avoir));
            payments.put("check", Price.format(check));
            payments.put("credit", Price.format(credit));
            order.put("payments", payments);
            if (customerEmail != null)
                order.put("customer_email", customerEmail);
            if (deliveryGuy != null)
                order.put("delivery_guy", deliveryGuy);
            // For delivery orders, a missing name or phone is replaced by placeholder text on the
            // order itself, so these fields stay filled after this call.
            if (type == OrderType.COMMANDE_A_LIVRER) {
                JSONObject deliveryData = new JSONObject();
                if (customerName == null)
                    customerName = "Client inconnu";
                if (customerPhone == null)
                    customerPhone = "Numéro inconnu";
                deliveryData.put("customer_name", customerName);
                deliveryData.put("customer_phone", customerPhone);
                if (customerAddress != null)
                    deliveryData.put("customer_address", customerAddress.toJSON());
                order.put("delivery_data", deliveryData);
                // A zero or negative delivery price is not written.
                if (deliveryPrice > 0)
                    order.put("delivery_price", Price.format(deliveryPrice));
            }
            // Client data is sent only when a client id was set; its name falls back to a
            // placeholder without changing customerName.
            if (idClient != -1) {
                JSONObject clientData = new JSONObject();
                clientData.put("id", idClient);
                clientData.put("name", (customerName != null) ? customerName : "Client inconnu");
                order.put("client_data", clientData);
            }
            json.put("customer_name", (customerName != null) ? customerName : "Client inconnu");
            order.put("cancel_reason", cancelReason);
            json.put("order", order);
            json.put("order_type", type.code);
            json.put("total_price", Price.toDouble(totalPrice));
            json.put("table", table);
            // cutlery is added after order was put into json; it still ends up in the output
            // because json holds the same object.
            order.put("cutlery", cutlery);
            json.put("payment_method", payment.code);
            // The customer_number key carries orderCutlery, not cutlery.
            json.put("customer_number", orderCutlery);
            if (id != NEW_ORDER)
                json.put("idCommande", id);
            if (idLocal != NEW_ORDER)
                json.put("idLocal", idLocal);
        } catch (JSONException jse) {
            // On a JSON error the partly built object is returned.
            jse.printStackTrace();
        }
        return json;
    }

    /**
     * Items go through addItems, so totalPrice and the cook count are recomputed from the items
     * instead of being taken from total_price.
     */
    public static Order fromJSON(JSONObject orderAsJSON) {
        Order order = new Order(OrderType.get(orderAsJSON));
        order.id = orderAsJSON.optInt("idCommande", Order.NEW_ORDER);
        order.idLocal = orderAsJSON.optInt("idLocal", Order.NEW_ORDER);
        order.status = OrderStatus.get(orderAsJSON);
        order.payment = Payment.get(orderAsJSON);
        order.jsonTotalPrice = Price.get(orderAsJSON, "total_price");

        // order_ready is scaled by 1000: 90 gives 90000, and an absent key gives 0.
        order.ready = orderAsJSON.optInt("order_ready") * 1000L;

        List<BaseItem> orderItems = BaseItem.extractItems(orderAsJSON);
        order.addItems(orderItems);
        // previousItems gets a second extraction from the same JSON rather than the list just
        // added, and it bypasses the counters.
        List<BaseItem> previousItems = BaseItem.extractItems(orderAsJSON);
        order.previousItems.addAll(previousItems);

        JSONObject subOrder = orderAsJSON.optJSONObject("order");
        if (subOrder != null) {
            // isNull is also true for an absent key, so a missing or JSON null email, delivery guy
            // or cancel reason becomes an empty string.
            order.customerEmail = (subOrder.isNull("customer_email")) ? "" : subOrder.optString("customer_email");
            order.deliveryGuy = (subOrder.isNull("delivery_guy")) ? "" : subOrder.optString("delivery_guy");
            order.cutlery = (subOrder.isNull("cutlery")) ? -1 : subOrder.optInt("cutlery", -1);
            JSONObject clientData = subOrder.optJSONObject("client_data");
            if (clientData != null) {
                // A missing id gives 0, not -1. The name read here is always replaced below,
                // because both following branches assign customerName.
                order.idClient = clientData.optInt("id");
                order.customerName = clientData.optString("name");
            }
            order.cancelReason = (subOrder.isNull("cancel_reason")) ? "" : subOrder.optString("cancel_reason");
        } else {
            order.customerEmail = "";
            order.deliveryGuy = "";
            order.cancelReason = "";
        }

        // With delivery data, name and phone come from it and fall back to the top-level keys when
        // null or empty; an absent address becomes an empty Address.
        if (subOrder != null && !subOrder.isNull("delivery_data")) {
            JSONObject deliveryData = subOrder.optJSONObject("delivery_data");
            JSONObject customerAddress = deliveryData.optJSONObject("customer_address");

            if (customerAddress == null) {
                order.customerAddress = new Address();
            } else {
                order.customerAddress = Address.fromJSON(customerAddress);
            }
            order.customerName = deliveryData.isNull("customer_name") ? null : deliveryData.optString("customer_name");
            order.customerPhone = deliveryData.isNull("customer_phone") ? null : deliveryData.optString("customer_phone");
            if (order.customerName == null || order.customerName.isEmpty())
                order.customerName = orderAsJSON.isNull("customer_name") ? null : orderAsJSON.optString("customer_name");
            if (order.customerPhone == null || order.customerPhone.isEmpty())
                order.customerPhone = orderAsJSON.isNull("customer_phone") ? null : orderAsJSON.optString("customer_phone");
            // Values above 1000 are kept as the raw long. Smaller ones, and a missing value (NaN
            // fails the test), go through Price.get; a missing value is read from order instead.
            if (deliveryData.optDouble("delivery_price") > 1000)
                order.deliveryPrice = deliveryData.optLong("delivery_price");
            else if (deliveryData.has("delivery_price") || subOrder.isNull("delivery_price"))
                order.deliveryPrice = Price.get(deliveryData, "delivery_price");
            else
                order.deliveryPrice = Price.get(subOrder, "delivery_price");
        } else {
            // Without delivery data, the address is a flat top-level string stored in
            // Address.main, and a delivery price is read only from the nested order.
            order.customerName = orderAsJSON.isNull("customer_name") ? null : orderAsJSON.optString("customer_name");
            order.customerPhone = orderAsJSON.isNull("customer_phone") ? null : orderAsJSON.optString("customer_phone");
            Address address = new Address();
            address.main = orderAsJSON.isNull("customer_address") ? "" : orderAsJSON.optString("customer_address");
            order.customerAddress = address;

            if (subOrder != null && !subOrder.isNull("delivery_price"))
                order.deliveryPrice = Price.get(subOrder, "delivery_price");
        }

        order.table = (orderAsJSON.isNull("table")) ? -1 : orderAsJSON.optInt("table", -1);
        // isNull maps a JSON null to "-99"; optString alone would return the text "null".
        order.orderCutlery = (orderAsJSON.isNull("customer_number")) ? "-99" : orderAsJSON.optString("customer_number", "-99");

        // When payments is absent, all six amounts stay at 0.
        if (subOrder != null && !subOrder.isNull("payments")) {
            JSONObject payments = subOrder.optJSONObject("payments");
            order.cb = Price.get(payments, "cb");
            order.cash = Price.get(payments, "cash");
            order.tr = Price.get(payments, "tr");
            order.avoir = Price.get(payments, "avoir");
            order.check = Price.get(payments, "check");
            order.credit = Price.get(payments, "credit");
        }

        return order;
    }

    public static Order fromJSONString(String orderAsString) {
        JSONObject orderAsJSON = JsonParser.parse(orderAsString);
        return fromJSON(orderAsJSON);
    }

    /**
     * Two passes: the first sums every non-percent item, using price times quantity for an
     * ItemSimple and price once for anything else; the second gives each percent discount that
     * same base and adds its resulting price. An ItemSimple at 1000 with quantity 2 plus a menu at
     * 500 gives a base of 2500, and two percent discounts both work from 2500, so they do not
     * compound.
     */
    public void calculateTotal() {
        long totalWithoutPercentDiscounts = 0;

        // Calculate the sum of the price of every item, except for item percent discount, described as a fixed price
        for (BaseItem item : items) {
            if (item instanceof ItemPercentDiscount)
                continue;

            int quantity;
            // If item simple, take quantity into account
            if (item instanceof ItemSimple) {
                quantity = ((ItemSimple) item).quantity;
            } else {
                quantity = 1;
            }
            totalWithoutPercentDiscounts += item.price * quantity;
        }

        totalPrice = totalWithoutPercentDiscounts;

        for (BaseItem item : items) {
            if (item instanceof ItemPercentDiscount) {
                // Every percent item will be calculated from the sum of the price of the others
                ((ItemPercentDiscount) item).calculateDiscount(totalWithoutPercentDiscounts);
                totalPrice += item.price;
            }
        }
    }

    /**
     * flags is ignored; the whole order travels as its JSON string, which CREATOR parses back.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(toJSON().toString());
    }
}
