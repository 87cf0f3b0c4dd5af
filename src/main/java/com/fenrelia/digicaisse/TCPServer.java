/*
 * Runs a KryoNet TCP server on port 4444 inside an Android service, serving order-taking tablets
 * and a remote delivery client. All incoming messages reach one listener, which picks a handler by
 * message class. Handlers call WebserviceLocal, read or write the ormlite orders table, post a
 * Refresh on the Bus and print tickets. Tablet handlers answer with an ACK; when the sender has
 * dropped, the ACK is queued under its host address and sent when that address connects again.
 * startTCPServer must run before any traffic, and stopTCPserver clears the server so it can be
 * started again.
 */
package com.fenrelia.digicaisse;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.j256.ormlite.dao.Dao;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.io.IOException;
import java.net.BindException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.collections4.map.LinkedMap;
import org.json.JSONException;
import org.json.JSONObject;

@EService
public class TCPServer extends Service
{
  /**
   * Returned by onBind, so a component that binds to this service can reach the instance itself
   * and call startTCPServer or stopTCPserver.
   */
  public class TCPServerBinder extends Binder
  {
    public TCPServer getService()
    {
      return TCPServer.this;
    }
  }
  
  @Pref protected Settings_ prefs;
  /**
   * Orders table keyed by the integer order id that onCashIn, onUpdateOrder and
   * onPrintCustomerTicket use.
   */
  @OrmLiteDao(helper = DBHelper.class) protected Dao <DBEntryOrder, Integer>ordersDAO;
  
  private static final int PORT = 4444;
  private final IBinder binder = new TCPServerBinder();
  /**
   * Null until startTCPServer runs and again after stopTCPserver; bind() reads this field on a
   * background thread, so it must still be set when that task runs.
   */
  private Server server;
  
  // Store time for which we want data
  private final JSONObject getOrdersData = new JSONObject();  
  
  @Override
  public void onCreate()
  {
    super.onCreate ();
    
    // Initialize JSON objects
    try
    {
      // 0x7FFFFFFF is the largest int, so date_to sits at the top of the int range; each
      // onAskForOrders call serialises this object afresh.
      getOrdersData.put("date_to", 0x7FFFFFFF);
      getOrdersData.put("accept", "1");
    }
    catch(JSONException ignored) { }
    
    // Auto start server if configured
    if(prefs.tablettoServer().get() || prefs.remoteDeliveryServer().get())
    {
      // With neither preference set, the server stays off until startTCPServer is called through
      // the binder.
      startTCPServer();
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Tell the framework to try to keep this service alive
    // and recreate it if killed
    if(intent != null)
    {
      // Passes the intent back to BootCompletedReceiver to complete its wakeful start; a sticky
      // service restarted by the system receives a null intent, hence the check.
      BootCompletedReceiver.completeWakefulIntent(intent);
    }
    return START_STICKY;
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return(binder);
  }

  @Override
  public void onDestroy()
  {
    // stopTCPserver does nothing when the server was never started.
    stopTCPserver();
    
    super.onDestroy();
  }  
  
  public void startTCPServer()
  {     
    // KryoNet write buffer of 409600 bytes and object buffer of 102400 bytes; one serialised
    // message, such as a ListOfOrders carrying every order as a single JSON string, must fit in
    // the object buffer.
    server = new Server(400 * 1024, 100 * 1024);
    registerClasses(server.getKryo());
    // ThreadedListener runs the callbacks on a thread of its own, so the blocking database work in
    // the handlers does not hold up KryoNet's update thread.
    server.addListener(new Listener.ThreadedListener(listener));
    // start launches the update thread before the port is bound; bind() runs on a background task
    // because it can sleep and retry.
    server.start();
    
    BackgroundTask.execute(() ->
    {
      bind();
    });    
  }
  
  public void stopTCPserver()
  {
    if(server != null)
    {
      // stop, not close: close leaves the server's thread serving a tablet that reconnects
      // while the port closes
      server.stop();
      server = null;
    }    
  }
  
  /**
   * Kryo numbers classes in registration order, so the other end must register the same classes in
   * this same order, or messages decode as the wrong type.
   */
  static void registerClasses(Kryo kryo)
  {
    kryo.register(int[].class);
    kryo.register(long[].class);
    kryo.register(String[].class);
    
    kryo.register(TablettoEvents.AskForOrders.class);
    kryo.register(TablettoEvents.ListOfOrders.class);
    kryo.register(TablettoEvents.NewOrder.class);
    kryo.register(TablettoEvents.UpdateOrder.class);
    kryo.register(TablettoEvents.ChangeStatus.class);
    kryo.register(TablettoEvents.PrintReclame.class);
    kryo.register(TablettoEvents.PrintCustomerTicket.class);
    kryo.register(TablettoEvents.ACK.class);

    kryo.register(RemoteDeliveryEvents.AskForClients.class);
    kryo.register(RemoteDeliveryEvents.NumClientsSegments.class);
    kryo.register(RemoteDeliveryEvents.ListOfClients.class);
    kryo.register(RemoteDeliveryEvents.AskForOrders.class);
    kryo.register(RemoteDeliveryEvents.ListOfOrders.class);
    kryo.register(RemoteDeliveryEvents.AskForOrder.class);
    kryo.register(RemoteDeliveryEvents.GetOrder.class);    
    kryo.register(RemoteDeliveryEvents.ACK.class);

    kryo.register(RemoteDeliveryEvents.ListOfOrders2.class);
    kryo.register(RemoteDeliveryEvents.CashIn.class);
    kryo.register(RemoteDeliveryEvents.Success.class);
    kryo.register(RemoteDeliveryEvents.Error.class);
    kryo.register(RemoteDeliveryEvents.AskIfRunning.class);
  }  
    
  /**
   * A BindException is taken to mean the port is already held and ends the attempt. Any other
   * IOException is logged, and after a two-second pause the method calls itself again, repeating
   * until a bind succeeds or a BindException occurs.
   */
  private void bind()
  {
    try
    {
      server.bind(PORT);
    }
    catch(BindException ignored)
    {
      // It means the port is already bound.
    }
    catch(IOException e)
    {
      e.printStackTrace();
      try
      {
        Thread.sleep(2000);
      }
      catch(InterruptedException ex)
      {
        ex.printStackTrace();
      }
      bind();
    }
  }

  /**
   * Dispatches on the class of each incoming object; any class not listed here, including client
   * ACKs and the other RemoteDeliveryEvents, is ignored without a reply.
   */
  private final Listener listener = new Listener()
  {
    @Override
    public void connected(Connection connection)
    {
      onClientConnected(connection);
    }

    @Override
    public void received(Connection connection, Object object)
    {
      // ignore KeepAlive packets
      if(object instanceof FrameworkMessage.KeepAlive)
      {
      }
      else if(object instanceof TablettoEvents.AskForOrders)
      {
        onAskForOrders(connection);
      }
      else if(object instanceof TablettoEvents.NewOrder)
      {
        onNewOrder(connection, (TablettoEvents.NewOrder) object);
      }
      else if(object instanceof TablettoEvents.UpdateOrder)
      {
        onUpdateOrder(connection, (TablettoEvents.UpdateOrder) object);
      }
      else if(object instanceof TablettoEvents.ChangeStatus)
      {
        onChangeStatus(connection, (TablettoEvents.ChangeStatus) object);
      }
      else if(object instanceof TablettoEvents.PrintReclame)
      {
        onPrintReclame((TablettoEvents.PrintReclame) object);
      }
      else if(object instanceof TablettoEvents.PrintCustomerTicket)
      {
        onPrintCustomerTicket((TablettoEvents.PrintCustomerTicket) object);
      }
      // the remote delivery client (FragmentRemoteDeliveryOrders)
      else if(object instanceof RemoteDeliveryEvents.AskIfRunning)
      {
        // Answered inline, with no database or webservice call.
        connection.sendTCP(new RemoteDeliveryEvents.ACK());
      }
      else if(object instanceof RemoteDeliveryEvents.AskForOrders)
      {
        onAskForDeliveryOrders(connection);
      }
      else if(object instanceof RemoteDeliveryEvents.CashIn)
      {
        onCashIn(connection, (RemoteDeliveryEvents.CashIn) object);
      }
    }
  };

  /**
   * Sends the delivery orders received or out for delivery, keyed by id, for the remote delivery
   * client to cash in.
   */
  public void onAskForDeliveryOrders(final Connection connection)
  {
    // Passes an empty "{}" filter, unlike onAskForOrders, which sends getOrdersData.
    WebserviceLocal.getAllOrders(TCPServer.this, "{}", new NetworkHelper.Callback()
    {
      @Override
      public boolean onSuccess(JSONObject orders)
      {
        JSONObject deliveryOrders = new JSONObject();
        // Only orders returned by OrdersManager.sortOrders for these two statuses are considered,
        // and of those only COMMANDE_A_LIVRER; since put replaces, two orders sharing an
        // idCommande leave only the later one.
        for(JSONObject order : OrdersManager.sortOrders(orders, OrderStatus.COMMANDE_RECUE, OrderStatus.COMMANDE_EN_LIVRAISON))
        {
          if(OrderType.get(order) == OrderType.COMMANDE_A_LIVRER)
          {
            try
            {
              deliveryOrders.put(order.optString("idCommande"), order);
            }
            catch(JSONException ignored) { }
          }
        }
        // Sent even when nothing matched, as an empty object.
        connection.sendTCP(new RemoteDeliveryEvents.ListOfOrders2(deliveryOrders));
        return true;
      }
    });
  }

  /**
   * The remote delivery client has cashed these orders in and keeps them as its own: they leave
   * this register.
   */
  public void onCashIn(Connection connection, RemoteDeliveryEvents.CashIn event)
  {
    try
    {
      // Ids are deleted one at a time with no transaction: if one delete throws, the ids after it
      // stay in the table, no Refresh is posted and the client gets Error. An empty id list still
      // posts Refresh and answers Success.
      for(int id : event.ids)
      {
        ordersDAO.deleteById(id);
      }
      Bus.post(new Events.Refresh());
      connection.sendTCP(new RemoteDeliveryEvents.Success());
    }
    catch(SQLException e)
    {
      e.printStackTrace();
      connection.sendTCP(new RemoteDeliveryEvents.Error());
    }
  }

  /**
   * Pending replies per client, keyed by the client's IP address string and kept in the order
   * clients first connected; an address gets a queue only once a client from it has connected.
   */
  public final LinkedMap<String, List<Object>> eventsQueues = new LinkedMap<>();
  /**
   * Maps each connection to its address key; WeakHashMap lets an entry go once the Connection is
   * no longer strongly held elsewhere.
   */
  private final Map<Connection, String> clientIds = new WeakHashMap<>();

  /**
   * Drops obj without notice when the connection has no address key or that key has no queue.
   */
  private void enqueue(Connection connection, Object obj)
  {
    String idClient = clientIds.get(connection);
    List<Object> eventsQueue = idClient == null ? null : eventsQueues.get(idClient);
    if(eventsQueue != null)
    {
      eventsQueue.add(obj);
    }
  }

  public void onClientConnected(Connection connection)
  {
    // Is there anything do be done?
    if(connection.getRemoteAddressTCP() != null)
    {
      // Yes, an anwser that hadn't been sent or confirmed
      String idClient = connection.getRemoteAddressTCP().getAddress().getHostAddress();
      clientIds.put(connection, idClient);
      List<Object> eventsQueue = eventsQueues.get(idClient);
      // First connection from this address: an empty queue is created so that later undelivered
      // ACKs have somewhere to go.
      if(eventsQueue == null)
      {
        List<Object> gotcha = new ArrayList<>(10);
        eventsQueues.put(idClient, gotcha);
      }
      else
      {
        // Returning client: queued events are resent in the order they were queued, then the queue
        // is emptied. Tablets behind the same address share one queue.
        for(Object event : eventsQueue)
        {
          connection.sendTCP(event);
        }
        eventsQueue.clear();
      }
    }

    // Runs even when there is no remote address, so every new connection receives the current
    // order list.
    onAskForOrders(connection);
  }

  public void onAskForOrders(final Connection connection)
  {
    WebserviceLocal.getAllOrders(TCPServer.this, getOrdersData.toString(), new NetworkHelper.Callback()
    {
      @Override
      public boolean onSuccess(JSONObject orders)
      {
        JSONObject filteredOrders = new JSONObject();

        // Remove order to be delivered
        Iterator<String> iterator = orders.keys();
        while(iterator.hasNext())
        {
          String id = iterator.next();
          try
          {
            // A key whose value is not a JSON object is logged and left out, and the loop goes on.
            JSONObject order = orders.getJSONObject(id);
            if(OrderType.get(order) != OrderType.COMMANDE_A_LIVRER)
            {
              filteredOrders.put(id, order);
            }
          }
          catch(JSONException e)
          {
            e.printStackTrace();
          }
        }

        // Unlike ACKs, an order list for a connection that has gone is not queued; the client gets
        // a fresh list on its next connect.
        if(connection.isConnected())
        {
          connection.sendTCP(new TablettoEvents.ListOfOrders(filteredOrders));
        }
        return true;
      }
    });
  }

  public void onNewOrder(final Connection connection, final TablettoEvents.NewOrder event)
  {
    // The order string is used twice: parsed to JSON for the webservice, and parsed again into an
    // Order for printing.
    WebserviceLocal.newOrder(TCPServer.this, JsonParser.parse(event.order), new NetworkHelper.Callback()
    {
      @Override
      public boolean onSuccess(JSONObject data)
      {
        Bus.post(new Events.Refresh());

        // Print customer ticket
        Order order = Order.fromJSONString(event.order);
        if(prefs.printCustomerTicketWhenPendingOrder().get())
        {
          // idLocal comes from the webservice reply; -1 is used when the reply has none.
          PrinterHelper.printCustomerTicketNoHeader(data.optInt("idLocal", -1), order, false);
        }

        // Do we need to print in the kitchen?
        if(PrinterHelper.numKitchenTickets > 0 && order.hasCookItems())
        {
          // Strips the app id prefix: with appId "A1", deviceName "A1_Bar" becomes "Bar". replace
          // removes every occurrence, not only a leading one.
          String deviceName = event.deviceName.replace(prefs.appId().get() + "_", "");
          PrinterHelper.printKitchenTickets(data.optInt("idLocal", -1), order, deviceName);
        }

        // Echoes the tablet's request id and carries the idLocal of the stored order.
        TablettoEvents.ACK ack = new TablettoEvents.ACK(event.id, data.optInt("idLocal", -1));

        if(connection.isConnected())
        {
          connection.sendTCP(ack);
        }
        else
        {
          // Kept for delivery on the client's next connection from the same address; see
          // onClientConnected.
          enqueue(connection, ack);
        }

        return true;
      }
    });
  }

  public void onUpdateOrder(final Connection connection, final TablettoEvents.UpdateOrder event)
  {
    Order order = Order.fromJSONString(event.order);

    try
    {
      // Copy previous ItemSimple array, in place of the tablet's own items fromJSON put there
      DBEntryOrder dbEntryOrder = ordersDAO.queryForId(order.id);
      // If there is no stored row, or a SQLException occurs, previousItems stays as parsed from
      // the tablet.
      if(dbEntryOrder != null)
      {
        Order previousOrder = Order.fromJSONString(dbEntryOrder.order);
        order.previousItems.clear();
        order.previousItems.addAll(previousOrder.items);
      }
    }
    catch(SQLException e)
    {
      e.printStackTrace();
    }

    // The stored row was read above, before this webservice call, so previousItems holds the items
    // from before this change.
    WebserviceLocal.updateOrder(TCPServer.this, JsonParser.parse(event.order), new NetworkHelper.Callback()
    {
      @Override
      public boolean onSuccess(JSONObject data)
      {
        Bus.post(new Events.Refresh());

        if(prefs.printCustomerTicketWhenPendingOrder().get())
        {
          // Uses idLocal from the tablet's order rather than from the reply, unlike onNewOrder.
          PrinterHelper.printCustomerTicketNoHeader(order.idLocal, order, true);
        }

        // Do we need to print in the kitchen?
        if(PrinterHelper.numKitchenTickets > 0 && order.hasCookItems())
        {
          String deviceName = event.deviceName.replace(prefs.appId().get() + "_", "");
          PrinterHelper.printKitchenTickets(order.idLocal, order, deviceName);
        }

        // An update ACK carries no data.
        TablettoEvents.ACK ack = new TablettoEvents.ACK(event.id);

        if(connection.isConnected())
        {
          connection.sendTCP(ack);
        }
        else
        {
          enqueue(connection, ack);
        }

        return true;
      }
    });
  }

  /**
   * Same reply path as onNewOrder (Refresh, then ACK or queue), with no printing.
   */
  public void onChangeStatus(final Connection connection, final TablettoEvents.ChangeStatus event)
  {
    WebserviceLocal.changeStatus(TCPServer.this, JsonParser.parse(event.data), new NetworkHelper.Callback()
    {
      @Override
      public boolean onSuccess(JSONObject data)
      {
        Bus.post(new Events.Refresh());

        TablettoEvents.ACK ack = new TablettoEvents.ACK(event.id);

        if(connection.isConnected())
        {
          connection.sendTCP(ack);
        }
        else
        {
          enqueue(connection, ack);
        }

        return true;
      }
    });
  }

  public void onPrintReclame(TablettoEvents.PrintReclame event)
  {
    // We need to print a reclame
    StringBuilder sb = new StringBuilder(128);
    // The ticket reads: the reclame type, a rule, the table number or a bar line when table is -1,
    // then the order number followed by blank lines.
    PrinterHelper.appendLine(sb, "Réclame %s", event.type);
    PrinterHelper.appendLine(sb, "---------------");
    if(event.table != -1)
    {
      PrinterHelper.appendLine(sb, "Table %d", event.table);
    }
    else
    {
      PrinterHelper.appendLine(sb, "Commande au bar");
    }
    PrinterHelper.appendLine(sb, "Commande %d\n\n\n", event.orderId);

    // Create ticket for the printer
    PrinterCommand content = new PrinterCommand.Builder(sb.toString())
            .size(2, 2)
            .style(false, true)
            .cut()
            .build();
    Ticket ticket = new Ticket.Builder().add(content).build();

    // Send to the main kitchen printer
    PrinterHelper.printTicket(ItemSimple.DEFAUKT_KITCHEN_IP, ticket, "", "");
  }

  public void onPrintCustomerTicket(TablettoEvents.PrintCustomerTicket event)
  {
    // We need to print a customer ticket. Get the order by its id
    try
    {
      // An unknown id gives a null row; the exception that follows is caught below with any JSON
      // or print error and logged, and the tablet gets no reply.
      DBEntryOrder dbEntryOrder = ordersDAO.queryForId(event.orderId);

      JSONObject jsonOrder = new JSONObject(dbEntryOrder.order);

      Order order = Order.fromJSON(jsonOrder);
      PrinterHelper.printCustomerTicketNoDrawer(event.orderId, order, 1, -1L);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
