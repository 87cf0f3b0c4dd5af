/*
 * Messages exchanged between the register and its tablets over KryoNet, each registered in
 * TCPServer.registerClasses. Every class has public fields and a public no-argument constructor,
 * which Kryo's default serializer uses to rebuild it on arrival. The id in NewOrder, UpdateOrder
 * and ChangeStatus returns in the matching ACK.
 */
package com.fenrelia.digicaisse;

import org.json.JSONObject;

public abstract class TablettoEvents
{
   // JSON object cannot be sent directly. They have to be converted into a String.
  public static class NewOrder
  {
    public int id;
    public String order;
    public String deviceName;

    public NewOrder()
    {
    }

    public NewOrder(int id, String order, String deviceName)
    {
      this.id = id;
      this.order = order;
      this.deviceName = deviceName;
    }
  }

  public static class UpdateOrder
  {
    public int id;
    public String order;
    public String deviceName;

    public UpdateOrder()
    {
    }

    public UpdateOrder(int id, String order, String deviceName)
    {
      this.id = id;
      this.order = order;
      this.deviceName = deviceName;
    }
  }

  public static class ChangeStatus
  {
    public int id;
    public String data;

    public ChangeStatus()
    {
    }

    public ChangeStatus(int id, String data)
    {
      this.id = id;
      this.data = data;
    }
  }

  public static class AskForOrders
  {
  }

  public static class ListOfOrders
  {
    public String orders;

    public ListOfOrders()
    {
    }

    public ListOfOrders(JSONObject orders)
    {
      this.orders = orders.toString();
    }
  }

  public static class PrintReclame
  {
    public String type;
    /**
     * onPrintReclame treats -1 as an order at the bar rather than at a table.
     */
    public int table;
    public int orderId;

    public PrintReclame()
    {
    }

    public PrintReclame(String type, int table, int orderId)
    {
      this.type = type;
      this.table = table;
      this.orderId = orderId;
    }
  }

  public static class PrintCustomerTicket
  {
    public int orderId;

    public PrintCustomerTicket()
    {
    }

    public PrintCustomerTicket(int orderId)
    {
      this.orderId = orderId;
    }
  }

  public static class ACK
  {
    public int id;
    /**
     * For a new order, the idLocal int sent back by TCPServer; left null by the single-argument
     * constructor.
     */
    public Object data;

    public ACK()
    {
    }

    public ACK(int id)
    {
      this.id = id;
    }

    public ACK(int id, Object data)
    {
      this.id = id;
      this.data = data;
    }
  }
}
