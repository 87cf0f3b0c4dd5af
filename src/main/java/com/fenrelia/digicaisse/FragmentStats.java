/*
 * Shows sales statistics for one business day, the window from 02:00 on the chosen date to 02:00
 * the next day, held in the shared from and to fields. The Activity's creation and each
 * DateChangedEvent call fetch, which sends the window in seconds to WebserviceLocal.getAllOrders.
 * The getStats callback reduces the returned orders to a stats JSONObject with the static getStats
 * method, and updateData then fills the totals, two hourly line charts, three pie charts and the
 * per-item list. The action bar icon switches the ViewAnimator between its two children, and
 * getStats2 groups the same order format by category instead.
 */
package com.fenrelia.digicaisse;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.fenrelia.digicaisse.adapters.AdapterStats;
import com.fenrelia.digicaisse.basket.ItemMenu;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_stats)
public class FragmentStats extends NetworkFragment {

  /**
   * Formats a millisecond instant as its two-digit Paris hour, giving keys "00" to "23" that match
   * the hour keys getStats seeds.
   */
  private static final DateTimeFormatter    timeFormatter      = DateTimeFormat.forPattern("HH").withLocale(Locale.FRANCE).withZone(DateTimeZone.forID("Europe/Paris"));

  /**
   * Sorts list entries by total in descending order, so the highest total comes first.
   */
  public static final Comparator<AdapterStats.Entry> comp      = (lhs, rhs) -> {
    return lhs.total > rhs.total ? -1 : (lhs.total == rhs.total ? 0 : 1);
  };

  /**
   * Orders item entries by turnover (index 1 of the long pair) in descending order; index 0 holds
   * the quantity.
   */
  private static final Comparator<Map.Entry<String, long[]>> comparatorItems = (lhs, rhs) -> {
      final long[] l = lhs.getValue();
      final long[] r = rhs.getValue();

      return l[1] > r[1] ? -1 : (l[1] == r[1] ? 0 : 1);
  };


  /**
   * Orders categories by the summed turnover of their items in descending order. For example, a
   * category holding totals 1000 and 3000 (sum 4000) sorts before one holding a single 3500.
   */
  private static final Comparator<Map.Entry<String, List<Map.Entry<String, long[]>>>> comparatorCats = (lhs, rhs) -> {
    long lTotal = 0;
    for (Map.Entry<String, long[]> l : lhs.getValue()) {
      lTotal += l.getValue()[1];
    }

    long rTotal = 0;
    for (Map.Entry<String, long[]> r : rhs.getValue()) {
      rTotal += r.getValue()[1];
    }

    return lTotal > rTotal ? -1 : (lTotal == rTotal ? 0 : 1);
  };


  @Bean
  protected AdapterStats                    adapterStats;

  @ViewById
  protected LineChart                       chartNumOrdersByHour;

  @ViewById
  protected LineChart                       chartTurnoverByHour;

  @ViewById
  protected TextView                        txtNumOrders;

  @ViewById
  protected TextView                        txtTurnover;

  @ViewById
  protected TextView                        txtAverageBasket;

  @ViewById
  protected TextView                        txtNoStats;

  @ViewById
  protected PieChart                        pieOrdersByType;

  @ViewById
  protected PieChart                        pieCatItems;

  @ViewById
  protected PieChart                        pieCatMenus;

  @ViewById
  protected ListView                        listCaByItem;

  @ViewById
  protected ViewAnimator                    viewAnimator;

  private Application                       app;
  private View                              dateSelector;
  private ProgressBar                       loader;
  private ImageView                         statsView;

  private final MutableDateTime             from               = new MutableDateTime();
  private final MutableDateTime             to                 = new MutableDateTime();

  /**
   * Labels for the 24 hourly points, filled in onCreate in business-day order from "02" to "01".
   */
  private final String[]                    xHours             = new String[24];
  /**
   * Pie labels indexed 0 to 2 as on-the-spot, takeaway and delivery; updateData gives each
   * order-type slice the matching index.
   */
  private final String[]                    xTypes             = new String[3];
  private final int[]                       pieColors          = new int[3];



  /**
   * Shows child 1 of the animator, then swaps the icon and hands the click over to changeToPie, so
   * each tap alternates between the two views.
   */
  private final View.OnClickListener changeToList = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
          viewAnimator.setDisplayedChild(1);
          statsView.setImageResource(R.drawable.list);
          statsView.setOnClickListener(changeToPie);
      }
  };

  /**
   * Mirror of changeToList: goes back to child 0 and restores the list icon and the changeToList
   * listener.
   */
  private final View.OnClickListener changeToPie = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
          viewAnimator.setDisplayedChild(0);
          statsView.setImageResource(R.drawable.stats);
          statsView.setOnClickListener(changeToList);
      }
  };


  /**
   * Request body reused by every fetch; each call overwrites the same three keys.
   */
  private final JSONObject data = new JSONObject();
  private final NetworkHelper.Callback getStats = new NetworkHelper.Callback() {

      @Override
      public boolean onSuccess(JSONObject orders) {
          // Runs the whole reduction here, then passes the result to updateData, which @UiThread
          // moves onto the main thread before it touches any view.
          final JSONObject stats = FragmentStats.getStats(orders);
          updateData(stats);
          return true;
      };
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      app = (Application) getActivity();

      // Builds labels in business-day order: i runs 2 to 25 and wraps past 23, so xHours becomes
      // "02", "03" … "23", "00", "01", with slot i - 2.
      for (int i = 2; i < 26; i++) {
          final int j;
          if (i < 24) {
              j = i;
          } else {
              j = i - 24;
          }

          xHours[i - 2] = (j < 10 ? "0" : "") + j;
      }

      xTypes[0] = OrderType.COMMANDE_SUR_PLACE.name;
      xTypes[1] = OrderType.COMMANDE_A_EMPORTER.name;
      xTypes[2] = OrderType.COMMANDE_A_LIVRER.name;

      pieColors[0] = 0xFF27AE60;
      pieColors[1] = 0xFFE67E22;
      pieColors[2] = 0xFF34495E;

      dateSelector = new DateSelector(app);

      // Joda's setHourOfDay throws IllegalArgumentException when 02:00 does not exist in the zone
      // that day (a daylight-saving gap), so the error is logged and 03:00 is used.
      try {
          from.setHourOfDay(2);
      } catch (IllegalArgumentException e) {
          Crashlytics.logException(e);
          Crittercism.logHandledException(e);
          from.setHourOfDay(3);
      }
      from.setMinuteOfHour(0);
      from.setSecondOfMinute(0);
      from.setMillisOfSecond(0);

      try {
          to.setHourOfDay(2);
      } catch (IllegalArgumentException e) {
          Crashlytics.logException(e);
          Crittercism.logHandledException(e);
          to.setHourOfDay(3);
      }
      to.setMinuteOfHour(0);
      to.setSecondOfMinute(0);
      to.setMillisOfSecond(0);
      // to lands one day after from, so the first window covers today 02:00 to tomorrow 02:00.
      to.addDays(1);

      loader = new ProgressBar(app);
      loader.setIndeterminate(true);

      statsView = new ImageView(app);
      statsView.setImageResource(R.drawable.list);
      statsView.setOnClickListener(changeToList);

      final int dp15inPx = Utils.dpToPx(app, 15f);
      statsView.setPadding(0, dp15inPx, 0, dp15inPx);
  }


  @AfterViews
  protected void init() {

      // Touch is turned off on both hourly charts, so they are display-only.
      chartNumOrdersByHour.setTouchEnabled(false);
      chartTurnoverByHour.setTouchEnabled(false);

      chartNumOrdersByHour.setDescription("");
      chartTurnoverByHour.setDescription("");

      pieOrdersByType.setDescription("");
      pieCatItems.setDescription("");
      pieCatMenus.setDescription("");

      pieOrdersByType.setDescription("");

      listCaByItem.setAdapter(adapterStats);
      // When the adapter holds no entries, the list is hidden and txtNoStats is shown in its
      // place.
      listCaByItem.setEmptyView(txtNoStats);
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Places the home button, the date selector and the loader in the action bar; fetch then
      // swaps the loader for the stats toggle.
      Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, loader));

      fetch();
  }


  @Override
  public void onStart() {
      super.onStart();
      // Bus delivery of DateChangedEvent to onEvent happens only between onStart and onStop.
      Bus.register(this);
  }

  @Override
  public void onStop() {
      Bus.unregister(this);
      super.onStop();
  }


  /**
   * The date moves and the hour is set again to 02:00 (or 03:00 on a daylight-saving gap day), and
   * to stays one day after from.
   */
  public void onEvent(DateSelector.DateChangedEvent event) {

      final int year = event.time.getYear();
      final int dayOfYear = event.time.getDayOfYear();
      // Only the calendar day is copied from the event; Utils.setStartHour then sets the hour of
      // day again on both fields.
      from.setYear(year);
      from.setDayOfYear(dayOfYear);
      to.setYear(year);
      to.setDayOfYear(dayOfYear);
      // Applied after the day is copied, so to always ends up on the day after from.
      to.addDays(1);
      Utils.setStartHour(from);
      Utils.setStartHour(to);

      fetch();
  }


  private void fetch() {

      Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, statsView));

      networkHelper.clear();
      networkHelper.resume();

      try {
          // The request asks for finished orders only and sends both bounds in epoch seconds,
          // hence the division of the millisecond values by 1000.
          data.put("accept", OrderStatus.COMMANDE_TERMINEE.code);
          data.put("date_from", from.getMillis() / 1000);
          data.put("date_to", to.getMillis() / 1000);

      } catch (Exception e) {}
      loader.setVisibility(View.VISIBLE);

      // getStats receives the reply and produces the stats JSON that updateData displays.
      WebserviceLocal.getAllOrders(app, data.toString(), getStats);
  }


  @UiThread
  protected void updateData(JSONObject stats) {

      loader.setVisibility(View.GONE);
      Bus.post(new Actionbar.Events.SetAll(app.btnGoHome, dateSelector, statsView));

      txtNumOrders.setText(stats.optString("numOrders"));
      txtTurnover.setText(Price.formatWithSymbol2(stats.optLong("turnover")));
      // averageBasket already carries the division by 1000 done in getStats, so this call gets a
      // double while turnover gets the raw long.
      txtAverageBasket.setText(Price.formatWithSymbol2(stats.optDouble("averageBasket", 0f)));

      // Orders by hour
      final JSONObject numOrdersByHour = stats.optJSONObject("numOrdersByHour");
      final List<Entry> listOrdersByHour = new ArrayList<>();

      // Same wrap as in onCreate: the hour key j is looked up in the stats and plotted at x = i -
      // 2, so the point for "00" lands at index 22, under the "00" label.
      for (int i = 2; i < 26; i++) {
          final int j;
          if (i < 24) {
              j = i;
          } else {
              j = i - 24;
          }

          final String time = (j < 10 ? "0" : "") + j;
          // optInt yields 0 for an hour that has no key, which keeps all 24 points present.
          final int numOrdersForHour = numOrdersByHour.optInt(time);

          listOrdersByHour.add(new Entry(numOrdersForHour, i - 2));
      }
      final LineDataSet setOrdersByHour = new LineDataSet(listOrdersByHour, "Commandes / Heure");
      setOrdersByHour.setColor(0xFF207CBA);
      setOrdersByHour.setLineWidth(2f);
      setOrdersByHour.setCircleColor(0xFF207CBA);
      setOrdersByHour.setCircleSize(6f);
      setOrdersByHour.setDrawCircleHole(true);
      setOrdersByHour.setValueFormatter(intFormatter);
      setOrdersByHour.setValueTextSize(15f);

      final LineData dataOrdersByHour = new LineData(xHours, setOrdersByHour);
      chartNumOrdersByHour.setData(dataOrdersByHour);
      chartNumOrdersByHour.invalidate();

      // CA by hour
      final JSONObject turnoverByHour = stats.optJSONObject("turnoverByHour");
      final List<Entry> listTurnoverByHour = new ArrayList<>();

      for (int i = 2; i < 26; i++) {
          final int j;
          if (i < 24) {
              j = i;
          } else {
              j = i - 24;
          }

          final String time = (j < 10 ? "0" : "") + j;
          final long turnoverForHour = turnoverByHour.optLong(time);

          // Turnover per hour is stored as a long and turned into a float for the chart through
          // Price.toFloat.
          listTurnoverByHour.add(new Entry(Price.toFloat(turnoverForHour), i - 2));
      }
      final LineDataSet setTurnoverByHour = new LineDataSet(listTurnoverByHour, "Chiffre d'affaire / Heure");
      setTurnoverByHour.setColor(0xFF27AE60);
      setTurnoverByHour.setLineWidth(2f);
      setTurnoverByHour.setCircleColor(0xFF27AE60);
      setTurnoverByHour.setCircleSize(6f);
      setTurnoverByHour.setDrawCircleHole(true);
      setTurnoverByHour.setValueFormatter(floatFormatter);
      setTurnoverByHour.setValueTextSize(15f);

      final LineData dataTurnoverByHour = new LineData(xHours, setTurnoverByHour);
      chartTurnoverByHour.setData(dataTurnoverByHour);
      chartTurnoverByHour.invalidate();

      // Category items
      final JSONObject catItems = stats.optJSONObject("catItems");
      // A missing object clears the pie with empty data instead of keeping the previous date's
      // slices.
      if (catItems != null) {
          final String[] catItemsNames = new String[catItems.length()];
          final List<Entry> listCatItems = new ArrayList<>();
          final Iterator<String> it = catItems.keys();
          final int[] colors = new int[catItems.length()];
          // j is the position shared by the entry's x index, its label in catItemsNames and its
          // color, which keeps all three aligned.
          int j = 0;

          while (it.hasNext()) {
              final String catName = it.next();
              final int numItems = catItems.optInt(catName);
              listCatItems.add(new Entry(numItems, j));
              catItemsNames[j] = catName;
              // Colors come from the category name rather than its position, so a category keeps
              // the same color from one date to the next.
              colors[j] = computeColor(catName);
              j++;
          }

          final PieDataSet setCatItems = new PieDataSet(listCatItems, "");
          setCatItems.setValueTextColor(0xFFFFFFFF);
          setCatItems.setValueFormatter(intFormatter);
          setCatItems.setValueTextSize(15f);
          setCatItems.setColors(colors);
          final PieData dataCatItems = new PieData(catItemsNames, setCatItems);
          pieCatItems.setData(dataCatItems);
          pieCatItems.invalidate();

      } else {
          pieCatItems.setData(new PieData(new String[0], new PieDataSet(new ArrayList<Entry>(), "")));
          pieCatItems.invalidate();
      }

      // Category menus
      final JSONObject catMenus = stats.optJSONObject("catMenus");
      if (catMenus != null) {
          final String[] catMenusNames = new String[catMenus.length()];
          final List<Entry> listCatMenus = new ArrayList<>();
          final Iterator<String> it = catMenus.keys();
          final int[] colors = new int[catMenus.length()];

          int j = 0;
          while (it.hasNext()) {
              final String catName = it.next();
              final int numMenus = catMenus.optInt(catName);
              listCatMenus.add(new Entry(numMenus, j));
              catMenusNames[j] = catName;
              colors[j] = computeColor(catName);
              j++;
          }

          final PieDataSet setCatMenus = new PieDataSet(listCatMenus, "");
          setCatMenus.setValueTextColor(0xFFFFFFFF);
          setCatMenus.setValueFormatter(intFormatter);
          setCatMenus.setValueTextSize(15f);
          setCatMenus.setColors(colors);
          final PieData dataCatMenus = new PieData(catMenusNames, setCatMenus);
          pieCatMenus.setData(dataCatMenus);
          pieCatMenus.invalidate();

      } else {
          pieCatMenus.setData(new PieData(new String[0], new PieDataSet(new ArrayList<Entry>(), "")));
          pieCatMenus.invalidate();
      }

      // Orders by type
      if (stats.optInt("numOrders") > 0) {
          final List<Entry> listOrdersByType = new ArrayList<>();

          // Types with a zero count get no entry; the x index stays fixed at 0, 1 or 2 so the
          // slice still points to its own xTypes label.
          if (stats.optInt("numOnTheSpotOrders") != 0) {
              listOrdersByType.add(new Entry(stats.optInt("numOnTheSpotOrders"), 0));
          }
          if (stats.optInt("numTakeawayOrders") != 0) {
              listOrdersByType.add(new Entry(stats.optInt("numTakeawayOrders"), 1));
          }
          if (stats.optInt("numDeliveryOrders") != 0) {
              listOrdersByType.add(new Entry(stats.optInt("numDeliveryOrders"), 2));
          }

          final PieDataSet setOrdersByType = new PieDataSet(listOrdersByType, "");
          setOrdersByType.setColors(pieColors);
          setOrdersByType.setValueTextColor(0xFFFFFFFF);
          setOrdersByType.setValueFormatter(intFormatter);
          setOrdersByType.setValueTextSize(15f);

          final PieData dataOrdersByType = new PieData(xTypes, setOrdersByType);
          pieOrdersByType.setData(dataOrdersByType);
          pieOrdersByType.invalidate();

      } else {
          pieOrdersByType.setData(new PieData(new String[0], new PieDataSet(new ArrayList<Entry>(), "")));
          pieOrdersByType.invalidate();
      }

      // Stats by item and by menu
      final List<AdapterStats.Entry> entries = new ArrayList<>();
      final JSONObject itemsNum = stats.optJSONObject("itemsNum");
      final JSONObject itemsTurnover = stats.optJSONObject("itemsTurnover");
      if (itemsNum != null && itemsTurnover != null) {
          // Only names present in itemsNum are listed; optLong gives a turnover of 0 for a name
          // that itemsTurnover lacks.
          final Iterator<String> it = itemsNum.keys();

          while (it.hasNext()) {
              final String name = it.next();
              final int num = itemsNum.optInt(name);
              final long total = itemsTurnover.optLong(name);
              entries.add(new AdapterStats.Entry(name, num, total));
          }
      }

      final JSONObject menusNum = stats.optJSONObject("menusNum");
      final JSONObject menusTurnover = stats.optJSONObject("menusTurnover");
      if (menusNum != null && menusTurnover != null) {
          final Iterator<String> it = menusNum.keys();

          while (it.hasNext()) {
              final String name = it.next();
              final int num = menusNum.optInt(name);
              final long total = menusTurnover.optLong(name);
              entries.add(new AdapterStats.Entry(name, num, total));
          }
      }

      // Sorts by descending total before handing the list to the adapter, so the top sellers come
      // first.
      Collections.sort(entries, comp);
      adapterStats.setData(entries);
  }


    /**
     * Derives a category color from letters of its name: red comes from the first letter and green
     * from the letter after the first space, or from the second letter when there is no space;
     * blue is always 0. For "Plats chauds", 'P' gives 15*5+50=125 and 'C' gives 2*5+50=60, so
     * rgb(125,60,0). The name must not be empty.
     */
    private static int computeColor(final String name) {

        final int spaceIndex = name.indexOf(' ');

        final char firstChar = Character.toUpperCase(name.charAt(0));

        final char secondChar;
        if (spaceIndex != -1) {
            if (spaceIndex + 1 < name.length()) {
                secondChar = Character.toUpperCase(name.charAt(spaceIndex + 1));

            } else if (spaceIndex - 1 >= 0) {
                secondChar = Character.toUpperCase(name.charAt(spaceIndex - 1));

            } else {
                secondChar = Character.toUpperCase(name.charAt(0));
            }

        } else {
            if (name.length() > 1) {
                secondChar = Character.toUpperCase(name.charAt(1));

            } else {
                secondChar = Character.toUpperCase(name.charAt(0));
            }
        }

        final char thirdChar;
        // When the second letter is an apostrophe, green uses index 2 instead: "L'entrée" gives
        // 'L' (105) and 'E' (70).
        if (secondChar == '\'') {
            thirdChar = Character.toUpperCase(name.charAt(2));
        } else {
            thirdChar = secondChar;
        }

        return Color.rgb((firstChar - 'A') * 5 + 50, (thirdChar - 'A') * 5 + 50, 0);
    }


  @Click(R.id.menu_item_print_daily_item)
  protected void printDailyItems() {
      // Prints over the same window shown on screen, in epoch seconds.
      PrinterHelper.printDailyItems(app, from.getMillis() / 1000, to.getMillis() / 1000);
  }


  @Click(R.id.menu_item_print_turnover_by_hour)
  protected void printTurnoverByHour() {
      PrinterHelper.printTurnoverByHour(app, from.getMillis() / 1000, to.getMillis() / 1000);
  }


  /**
   * Reduces a map of orders keyed by id to the stats that updateData reads. Only finished orders
   * count. Each one adds to the totals, to its Paris-hour bucket and to its type counter. Every
   * item or menu line adds its quantity and price × quantity under its name and adds 1 to its
   * category's count.
   */
  public static JSONObject getStats(final JSONObject orders) {

    final JSONObject stats = new JSONObject();

    int numOrders = 0;
    int numOnTheSpotOrders = 0;
    int numTakeawayOrders = 0;
    int numDeliveryOrders = 0;
    long turnover = 0;
    final JSONObject turnoverByHour = new JSONObject();
    final JSONObject numOrdersByHour = new JSONObject();

    // Seeds all 24 hour keys with zero, so getLong and getInt below always find a value for any
    // hour the formatter returns.
    for (int i = 0; i < 24; i++) {
      try {
        final String iStr = (i < 10 ? "0" : "") + i;
        numOrdersByHour.put(iStr, 0);
        turnoverByHour.put(iStr, 0f);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    final JSONObject catItems = new JSONObject();
    final JSONObject catMenus = new JSONObject();
    final JSONObject itemsNum = new JSONObject();
    final JSONObject itemsTurnover = new JSONObject();
    final JSONObject menusNum = new JSONObject();
    final JSONObject menusTurnover = new JSONObject();

    final Iterator<String> orderIds = orders.keys();
    while (orderIds.hasNext()) {
      final String orderId = orderIds.next();
      try {
        final JSONObject order = orders.getJSONObject(orderId);
        final OrderStatus status = OrderStatus.get(order);

        if (status != OrderStatus.COMMANDE_TERMINEE) {
          continue;
        }

        numOrders++;
        final long total = Price.get(order, "total_price");
        turnover += total;

        // order_time is in seconds and is multiplied by 1000 for the formatter, e.g. a 14:xx Paris
        // order adds to key "14".
        final String time = timeFormatter.print(order.optLong("order_time") * 1000);
        turnoverByHour.put(time, turnoverByHour.getLong(time) + total);
        numOrdersByHour.put(time, numOrdersByHour.getInt(time) + 1);

        final OrderType type = OrderType.get(order);

        switch (type) {
        case COMMANDE_SUR_PLACE:
          numOnTheSpotOrders++;
          break;

        case COMMANDE_A_EMPORTER:
          numTakeawayOrders++;
          break;

        case COMMANDE_A_LIVRER:
          numDeliveryOrders++;
          break;

        default:
          break;
        }

        // Orders without an "order" object still count in the totals, hours and types; they only
        // skip the per-item part.
        final JSONObject subOrder = order.optJSONObject("order");
        if (subOrder == null) {
          continue;
        }

        final JSONArray orderItems = subOrder.getJSONArray("new_format");
        for (int i = 0; i < orderItems.length(); i++) {
          try {
            final JSONObject orderItem = orderItems.getJSONObject(i);
            final String itemType = orderItem.getString("type");

            if (itemType.equals("item") || itemType.equals("menu")) {

              final String id = orderItem.optString("id");
              final boolean isMenu = itemType.equals("menu");

              try {
                final JSONObject itemData;
                if (isMenu) {
                  // A missing catalog entry throws here, before any counting, so that line adds
                  // nothing to the name or category tallies.
                  itemData = Data.menus.getJSONObject(id);
                } else {
                  itemData = Data.items.getJSONObject(id);
                }

                if (isMenu) {
                  final ItemMenu item = ItemMenu.fromJSON(orderItem);
                  if (item != null) {
                    // Menu quantities and turnover are summed per display name, so different ids
                    // with the same name share one total.
                    menusNum.put(item.name, menusNum.optInt(item.name) + item.quantity);
                    menusTurnover.put(item.name, menusTurnover.optLong(item.name) + item.price * item.quantity);
                  }
                } else {
                  final ItemSimple item = ItemSimple.fromJSON(orderItem);
                  if (item != null) {
                    itemsNum.put(item.name, itemsNum.optInt(item.name) + item.quantity);
                    itemsTurnover.put(item.name, itemsTurnover.optLong(item.name) + item.price * item.quantity);
                  }
                }

                // The category lookup comes after the name tallies, so when it fails the line is
                // still counted by name but not by category.
                final String idCat;
                if (isMenu) {
                  idCat = itemData.getString("idCatmenu");
                } else {
                  idCat = itemData.getString("idCat");
                }
                final JSONObject catData;
                if (isMenu) {
                  catData = Data.categoriesMenu.getJSONObject(idCat);
                } else {
                  catData = Data.categories.getJSONObject(idCat);
                }
                final String catName = catData.getString("name");

                if (isMenu) {
                  // Category counts go up by 1 per order line, not by its quantity.
                  catMenus.put(catName, catMenus.optInt(catName) + 1);
                } else {
                  catItems.put(catName, catItems.optInt(catName) + 1);
                }

              } catch (JSONException e) {}
            }

          } catch (JSONException e) {
            // A malformed entry stops the reading of this order's items
            break;
          }
        }

      } catch (JSONException e) {

      }
    }

    try {
      stats.put("numOrders", numOrders);
      stats.put("numOnTheSpotOrders", numOnTheSpotOrders);
      stats.put("numTakeawayOrders", numTakeawayOrders);
      stats.put("numDeliveryOrders", numDeliveryOrders);
      stats.put("turnover", turnover);
      stats.put("turnoverByHour", turnoverByHour);
      stats.put("numOrdersByHour", numOrdersByHour);
      stats.put("itemsNum", itemsNum);
      stats.put("itemsTurnover", itemsTurnover);
      stats.put("menusNum", menusNum);
      stats.put("menusTurnover", menusTurnover);
      // The average divides the turnover by 1000 × the number of orders, e.g. 45000 over 3 orders
      // gives 15.0.
      stats.put("averageBasket", turnover / (1000d * numOrders));
      stats.put("catItems", catItems);
      stats.put("catMenus", catMenus);
    } catch (JSONException e) {}

    return stats;
  }



  /**
   * Groups finished orders' lines by category name and then by item or menu name into {quantity,
   * turnover} pairs. Each category's pairs are sorted by descending turnover, and the categories
   * are sorted by descending summed turnover. For example, {A: {x: [2,1000], y: [1,3000]}} becomes
   * [A: [y, x]].
   */
  public static List<Map.Entry<String, List<Map.Entry<String, long[]>>>> getStats2(final JSONObject orders) {

    final Map<String, Map<String, long[]>> stats = new HashMap<>();

    final Iterator<String> orderIds = orders.keys();
    while (orderIds.hasNext()) {
      final String orderId = orderIds.next();
      try {
        final JSONObject order = orders.getJSONObject(orderId);
        final OrderStatus status = OrderStatus.get(order);

        if (status != OrderStatus.COMMANDE_TERMINEE) {
          continue;
        }

        final JSONObject subOrder = order.optJSONObject("order");
        if (subOrder == null) {
          continue;
        }

        final JSONArray orderItems = subOrder.getJSONArray("new_format");
        for (int i = 0; i < orderItems.length(); i++) {
          try {
            final JSONObject orderItem = orderItems.getJSONObject(i);
            final String itemType = orderItem.getString("type");

            if (itemType.equals("item") || itemType.equals("menu")) {

              final String id = orderItem.optString("id");
              final boolean isMenu = itemType.equals("menu");

              try {
                final JSONObject itemData;
                final String catName;

                if (isMenu) {
                  itemData = Data.menus.getJSONObject(id);

                  // A null category id falls back to "Sans catégorie". A category record with no
                  // name gives the empty string through optString.
                  if (!itemData.isNull("idCatmenu")) {
                    final String idCat = itemData.getString("idCatmenu");
                    final JSONObject catData = Data.categoriesMenu.getJSONObject(idCat);
                    catName = catData.optString("name");

                  } else {
                    catName = "Sans catégorie";
                  }


                } else {
                  itemData = Data.items.getJSONObject(id);

                  if (!itemData.isNull("idCat")) {
                    final String idCat = itemData.getString("idCat");
                    final JSONObject catData = Data.categories.getJSONObject(idCat);
                    catName = catData.optString("name");

                  } else {
                    catName = "Sans catégorie";
                  }
                }

                if (isMenu) {
                  final ItemMenu menu = ItemMenu.fromJSON(orderItem);
                  if (menu != null) {
                    // A fresh map or pair is created only when absent, and both put calls store it
                    // back, so each later line adds to the same array.
                    Map<String, long[]> catMenuStats = stats.get(catName);
                    if (catMenuStats == null) {
                      catMenuStats = new HashMap<>();
                    }

                    long[] menuStats = catMenuStats.get(menu.name);
                    if (menuStats == null) {
                      menuStats = new long[2];
                    }

                    menuStats[0] += menu.quantity;
                    menuStats[1] += menu.quantity * menu.price;

                    catMenuStats.put(menu.name, menuStats);
                    stats.put(catName, catMenuStats);
                  }
                } else {
                  final ItemSimple item = ItemSimple.fromJSON(orderItem);
                  if (item != null) {
                    Map<String, long[]> catStats = stats.get(catName);
                    if (catStats == null) {
                      catStats = new HashMap<>();
                    }

                    long[] itemStats = catStats.get(item.name);
                    if (itemStats == null) {
                      itemStats = new long[2];
                    }

                    itemStats[0] += item.quantity;
                    itemStats[1] += item.quantity * item.price;

                    catStats.put(item.name, itemStats);
                    stats.put(catName, catStats);
                  }
                }

              } catch (JSONException e) {}
            }

          } catch (JSONException e) {
            // A malformed entry stops the reading of this order's items
            break;
          }
        }

      } catch (JSONException e) {

      }
    }

    // Turns each category's map into a list sorted by comparatorItems, keeping the category name
    // as the key.
    final Map<String, List<Map.Entry<String, long[]>>> _stats = new HashMap<>();
    for (Map.Entry<String, Map<String, long[]>> itemStatsEntry : stats.entrySet()) {
      Map<String, long[]> itemStats = itemStatsEntry.getValue();
      final Map.Entry<String, long[]>[] arr = itemStats.entrySet().toArray(new Map.Entry[itemStats.size()]);
      final List<Map.Entry<String, long[]>> list = new ArrayList<>();
      Collections.addAll(list, arr);

      Collections.sort(list, comparatorItems);

      _stats.put(itemStatsEntry.getKey(), list);
    }

    final Map.Entry<String, List<Map.Entry<String, long[]>>>[] arr = _stats.entrySet().toArray(new Map.Entry[_stats.size()]);
    final List<Map.Entry<String, List<Map.Entry<String, long[]>>>> list = new ArrayList<>();
    Collections.addAll(list, arr);

    // Sorted last, after every category list is built, because comparatorCats sums the turnover of
    // those lists.
    Collections.sort(list, comparatorCats);

    return list;
  }



  /**
   * Shows whole numbers and leaves zero values unlabeled, so empty hours or slices have no text.
   */
  private ValueFormatter  intFormatter   = (value, entry, dataSetIndex, viewPortHandler) -> {
      return value == 0 ? "" : Integer.toString((int) value);
  };


  private final DecimalFormat decimalFormat = new DecimalFormat("0.00");
  /**
   * Two decimal places, e.g. 12.5 prints as "12.50"; zero gets no label, as in intFormatter.
   */
  private ValueFormatter  floatFormatter = (value, entry, dataSetIndex, viewPortHandler) -> {
      return value == 0 ? "" : decimalFormat.format(value);
  };
}
