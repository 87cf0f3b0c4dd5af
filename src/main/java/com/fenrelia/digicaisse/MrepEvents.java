/*
 * Groups immutable event payload types about orders, basket items and failed actions, each a plain
 * holder whose public final fields are set once in its constructor.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class MrepEvents {
  public static class ActionFailed {
    public final Action action;

    public ActionFailed(Action action) {
      this.action = action;
    }
  }

  public static class ActionFailedAdapterChanged {
    /**
     * Carries only whether the adapter ended up empty.
     */
    public final boolean isEmpty;

    public ActionFailedAdapterChanged(boolean isEmpty) {
      this.isEmpty = isEmpty;
    }
  }

  public static class SetOrder {
    public final Order order;

    public SetOrder(Order order) {
      this.order = order;
    }
  }

  public static class DeleteItem {
    /**
     * Only stores the index; nothing here checks it against any list.
     */
    public final int pos;

    public DeleteItem(int pos) {
      this.pos = pos;
    }
  }

  public static class UpdateItem {
    public final ItemSimple item;
    public final int pos;

    public UpdateItem(ItemSimple item, int pos) {
      this.item = item;
      this.pos = pos;
    }
  }

  public static class AddItem {
    public final BaseItem item;

    public AddItem(BaseItem item) {
      this.item = item;
    }
  }

  public static class UpdateOrderAAA {
    public final Order order;

    public UpdateOrderAAA(Order order) {
      this.order = order;
    }
  }

  public static class UpdateOrderAAA2 {
    /**
     * Carries the raw JSON form of an order rather than a parsed Order.
     */
    public final JSONObject order;

    public UpdateOrderAAA2(JSONObject order) {
      this.order = order;
    }
  }

  /**
   * Marker event with no payload; its type alone is the message.
   */
  public static class Refresh {
  }

  public static class StatusChanged {
    public final Order order;
    public final OrderStatus newStatus;

    public StatusChanged(Order order, OrderStatus newStatus) {
      this.order = order;
      this.newStatus = newStatus;
    }

    /**
     * The numeric code goes through OrderStatus.get, so an unlisted code such as 6 becomes
     * COMMANDE_ANNULEE.
     */
    public StatusChanged(Order order, int newStatus) {
      this.order = order;
      this.newStatus = OrderStatus.get(newStatus);
    }
  }
}
