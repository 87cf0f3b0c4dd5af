/*
 * Keeps the in-progress orders in a static map keyed by client number, saves them to default
 * shared preferences as JSON strings, and restores them on init. getFreeClientNumber hands out
 * client numbers, capped at MAX_ORDERS, and newOrder stores a fresh Order under the chosen number.
 * sortOrders separately turns a JSON object of orders into a list filtered by status and sorted by
 * id.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrdersManager {
  public static final Map<Integer, Order> orders = new LinkedHashMap<>();

  private static Dao<DBEntryOrder, Integer> ordersDAO;

  private static final int MAX_ORDERS = 26;
  private static final int LIMIT_REACHED = -1;

  /**
   * Sorts by descending idCommande read as an int, so for ids 12 and 40, 40 comes first.
   */
  private static final Comparator<JSONObject> jsonOrdersComparator = (lhs, rhs) -> rhs.optInt("idCommande") - lhs.optInt("idCommande");

  public static void init(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String ordersListSet = prefs.getString("ordersList", "");

    // Reload the orders
    if (ordersListSet.length() > 2) {
      // "[0, 3]" becomes "0,3" and then the keys 0 and 3, which are looked up under "order0" and
      // "order3".
      String[] numClients = ordersListSet.substring(1, ordersListSet.length() - 1).replace(" ", "").split(",");

      for (String numClient : numClients) {
        String strOrder = prefs.getString("order" + numClient, null);

        if (strOrder != null) {
          Order order = Order.fromJSONString(strOrder);

          orders.put(Integer.valueOf(numClient), order);
        }
      }
    }

    try {
      ordersDAO = DBHelper.getHelper(context).getOrdersDao();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  public static Order getOrder(int clientNumber) {
    return orders.get(clientNumber);
  }

  public static void clear(Context context) {
    orders.clear();

    // Only the key list is removed; the per-order entries stay but are no longer reloaded, since
    // init finds no list.
    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove("ordersList").apply();

    ordersDAO = null;
  }

  public static int getFreeClientNumber() {
    // With 26 orders held, -1 signals that no number is free.
    if (orders.size() == MAX_ORDERS) {
      return LIMIT_REACHED;
    }

    // Returns the lowest unused number below the size: keys {0, 1, 3} give 2, while keys {0, 1, 2}
    // leave no gap and give 3.
    for (int i = 0; i < orders.size(); ++i) {
      if (!orders.containsKey(i)) {
        return i;
      }
    }

    return orders.size();
  }

  public static Order newOrder(int numClient, OrderType orderType) {
    Order order = new Order(orderType);

    // Any existing order under the same number is replaced.
    orders.put(numClient, order);

    return order;
  }

  public static void saveOrders(Context context) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();

    // Keep a list of the orders
    editor.putString("ordersList", orders.keySet().toString()).apply();

    // Save the orders
    for (Map.Entry<Integer, Order> entry : orders.entrySet()) {
      // Each entry is stored under "order" plus its client number, matching the keys init reads
      // back.
      editor.putString("order" + String.valueOf(entry.getKey()), entry.getValue().toJSON().toString()).apply();
    }

    editor.apply();
  }

  public static void deleteOrder(int numClient) {
    orders.remove(numClient);
  }

  public static List<JSONObject> sortOrders(JSONObject orders, OrderStatus... statusesToKeep) {
    List<JSONObject> sortedOrders = new ArrayList<>();
    Iterator<String> orderIds = orders.keys();

    while (orderIds.hasNext()) {
      String orderId = orderIds.next();

      try {
        // getJSONObject throws for a value that is not an object, and the catch below then skips
        // that entry.
        JSONObject order = orders.getJSONObject(orderId);
        boolean addToOrdersList;

        if (statusesToKeep.length != 0) {
          addToOrdersList = false;

          OrderStatus status = OrderStatus.get(order);

          for (OrderStatus statusToKeep : statusesToKeep) {
            if (statusToKeep == status) {
              addToOrdersList = true;

              break;
            }
          }
        } else {
          addToOrdersList = true;
        }

        if (addToOrdersList) {
          // Writes the JSON key into the order itself so the comparator can read the id; this
          // changes the input objects.
          order.put("idCommande", orderId);
          sortedOrders.add(order);
        }
      } catch (JSONException e) {/*ignored*/}
    }

    Collections.sort(sortedOrders, jsonOrdersComparator);

    return sortedOrders;
  }
}
