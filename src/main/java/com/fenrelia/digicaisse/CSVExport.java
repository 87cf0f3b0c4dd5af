/*
 * Exports point-of-sale data from the local ORMLite database into files in the public Downloads
 * directory. The order and client exports stream rows from a DAO iterator into semicolon-separated
 * CSV through one shared printer helper. The stats export first totals per-product quantities for
 * each day of a month, then writes them as a table. A JSON variant gathers finished orders, writes
 * them to a file and passes the same object to WebserviceRemote. Each routine opens the DAO, the
 * printer, writes a header, iterates, and closes the iterator and printer; failures are printed or
 * logged and end the export early instead of being thrown.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.os.Environment;
import android.util.SparseIntArray;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Phone;

import io.keen.client.java.KeenClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated and serves as a
 * set of export routines.
 */
public abstract class CSVExport {

    /**
     * Pinned to the Europe/Paris zone, so file names built from a timestamp name the Paris
     * calendar day whatever the device zone; for example 23:30 UTC in summer prints as the
     * following day.
     */
    static private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd-MM-yyyy")
            .withZone(DateTimeZone.forID("Europe/Paris"));
    static private final DateTimeFormatter dateFormatterWithTime = DateTimeFormat.forPattern("dd-MM-yyyy - HH:mm")
            .withZone(DateTimeZone.forID("Europe/Paris"));

    /**
     * Returns null instead of throwing when the file cannot be opened, so every caller must
     * null-check. FileWriter truncates an existing file with the same name.
     */
    private static CSVPrinter getCSVPrinter(String filename) {
        // Fields are separated by ';' and records end with a bare '\n' instead of the default
        // comma and CRLF.
        CSVFormat csvFormat = CSVFormat.DEFAULT.withDelimiter(';').withRecordSeparator("\n");
        CSVPrinter csvPrinter = null;
        try {
            FileWriter fileWriter = new FileWriter(filename);
            csvPrinter = new CSVPrinter(fileWriter, csvFormat);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return csvPrinter;
    }

    /**
     * Writes finished orders of the current app id that have no Z ticket yet (z_ticket 0), oldest
     * first, including the database _ID column.
     */
    public static void exportOpenOrders(Application app) {
        Log.msg("exportOpenOrders!");
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Epoch milliseconds make every call produce a new file name rather than overwrite an
        // earlier export.
        String filename = "ProCaisse_Commandes_" + new Instant().getMillis();
        File dest = new File(downloadsDir, filename + ".csv");

        Dao<DBEntryOrder, Integer> ordersDao;
        try {
            ordersDao = DBHelper.getHelper(app).getOrdersDao();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        // A null printer means the file could not be created, so nothing is written and there is
        // nothing to close.
        CSVPrinter csvPrinter = CSVExport.getCSVPrinter(dest.getAbsolutePath());
        if (csvPrinter == null)
            return;

        final Object[] HEADER = {
                "_ID",
                "ORDER",
                "TIME",
                "READY",
                "STATUS",
                "REMOTE_ID",
                "SYNCED",
                "UPDATED",
                "APP"
        };

        // The printer owns the FileWriter, so it is closed before returning on a header failure to
        // release the file.
        try {
            csvPrinter.printRecord(HEADER);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        CloseableIterator<DBEntryOrder> iterator;
        try {
            // and(3) joins the three preceding eq clauses with AND; the count must match the
            // number of clauses or the query is built wrongly.
            iterator = ordersDao.queryBuilder().orderBy("time", true)
                    .where()
                    .eq("app", app.prefs.appId().get())
                    .eq("status", OrderStatus.COMMANDE_TERMINEE.code)
                    .eq("z_ticket", 0)
                    .and(3)
                    .iterator();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        try {
            while (iterator.hasNext()) {
                try {
                    // nextThrow surfaces SQLException instead of wrapping it; any exception in a
                    // row ends the loop, keeping the rows already written.
                    DBEntryOrder order = iterator.nextThrow();

                    // skip orders whose JSON could not be parsed
                    JSONObject jsonOorder = JsonParser.parse(order.order);
                    if (jsonOorder.length() == 0)
                        continue;

                    // Column order must match HEADER. The ORDER cell holds the raw JSON string,
                    // which the printer quotes when it contains ';', quotes or line breaks.
                    csvPrinter.print(order.id);
                    csvPrinter.print(order.order);
                    csvPrinter.print(order.time);
                    csvPrinter.print(order.ready);
                    csvPrinter.print(order.status);
                    csvPrinter.print(order.remoteId);
                    csvPrinter.print(order.synced);
                    csvPrinter.print(order.updated);
                    csvPrinter.print(order.app);
                    csvPrinter.println();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } finally {
            // Runs after a normal end or a break: closing the iterator releases the database
            // cursor, and closing the printer flushes the file.
            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                csvPrinter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exports every order of the current app whose time is at or after start and before end, with
     * no status filter and no _ID column.
     */
    public static void exportOrders(Application app, long start, long end) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // start and end are in seconds
        String from = dateFormatter.print(1000L * start);
        String to = dateFormatter.print(1000L * end);

        // When both bounds print as the same Paris day the name carries one date, otherwise
        // "dd-MM-yyyy_au_dd-MM-yyyy". The query excludes end itself, so a range ending at midnight
        // names the following day.
        String filename = "ProCaisse_Commandes_" + from;

        if (!from.equals(to))
            filename += "_au_" + to;

        File dest = new File(downloadsDir, filename + ".csv");

        Dao<DBEntryOrder, Integer> ordersDao;
        try {
            ordersDao = DBHelper.getHelper(app).getOrdersDao();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        CSVPrinter csvPrinter = CSVExport.getCSVPrinter(dest.getAbsolutePath());
        if (csvPrinter == null)
            return;

        final Object[] HEADER = {
                "ORDER",
                "TIME",
                "READY",
                "STATUS",
                "REMOTE_ID",
                "SYNCED",
                "UPDATED",
                "APP"
        };

        try {
            csvPrinter.printRecord(HEADER);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        CloseableIterator<DBEntryOrder> iterator;
        try {
            // No orderBy here, so rows come out in whatever order the database returns them.
            iterator = ordersDao.queryBuilder()
                    .where()
                    .eq("app", app.prefs.appId().get())
                    .ge("time", start)
                    .lt("time", end)
                    .and(3)
                    .iterator();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        try {
            while (iterator.hasNext()) {
                try {
                    // Unlike the open-order exports, rows are written without checking that the
                    // order JSON parses.
                    DBEntryOrder order = iterator.nextThrow();
                    csvPrinter.print(order.order);
                    csvPrinter.print(order.time);
                    csvPrinter.print(order.ready);
                    csvPrinter.print(order.status);
                    csvPrinter.print(order.remoteId);
                    csvPrinter.print(order.synced);
                    csvPrinter.print(order.updated);
                    csvPrinter.print(order.app);
                    csvPrinter.println();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                csvPrinter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exports every client in the table, with no app filter, using a name dated to the current
     * Paris day, so a second export that day overwrites the first.
     */
    public static void exportClients(Context context) {

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String filename = "ProCaisse_Clients_" + dateFormatter.print(System.currentTimeMillis());
        File dest = new File(downloadsDir, filename + ".csv");

        Dao<Client, Integer> clientDao;
        try {
            clientDao = DBHelper.getHelper(context).getClientDao();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        CSVPrinter csvPrinter = CSVExport.getCSVPrinter(dest.getAbsolutePath());
        if (csvPrinter == null)
            return;

        final Object[] HEADER = {
                "_ID",
                "EMAIL",
                "FIRST_NAME",
                "LAST_NAME",
                "BIRTHDATE",
                "YEAR",
                "MONTH",
                "DAY",
                "PHONE_NUMBER",
                "PHONE_TYPE",
                "STREET",
                "ZIPCODE",
                "CITY",
                "ENTRY_CODE",
                "INTERPHONE",
                "BUILDING",
                "STAIRS",
                "LEVEL",
                "FLAT",
                "COMPANY",
                "ADDITIONAL_DATA",
                "LATITUDE",
                "LONGITUDE"
        };

        try {
            csvPrinter.printRecord(HEADER);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        // If the query fails the method returns before the finally block, so the null initial
        // value is never closed.
        CloseableIterator<Client> iterator = null;
        try {
            iterator = clientDao.queryBuilder()
                    .iterator();
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        try {
            while (iterator.hasNext()) {
                try {
                    Client client = iterator.nextThrow();

                    // one row per phone and address combination
                    List<Phone> phones = new ArrayList<>(client.phones);
                    if (phones.isEmpty())
                        phones.add(null);
                    List<com.fenrelia.digicaisse.database.Address> addresses = new ArrayList<>(client.addresses);
                    if (addresses.isEmpty())
                        addresses.add(null);
                    for (Phone phone : phones) {

                        for (com.fenrelia.digicaisse.database.Address address : addresses) {
                            csvPrinter.print(client.id);
                            csvPrinter.print(client.email);
                            csvPrinter.print(client.firstName);
                            csvPrinter.print(client.lastName);
                            csvPrinter.print(client.birthdate);
                            csvPrinter.print(client.year);
                            csvPrinter.print(client.month);
                            csvPrinter.print(client.day);
                            // The literal double quotes become part of the value, so the printer
                            // escapes them and the cell shows the number wrapped in quotes.
                            csvPrinter.print(phone == null ? null : "\"" + phone.number + "\"");
                            csvPrinter.print(phone == null ? null : phone.type);

                            // Thirteen empty cells match the thirteen address columns STREET
                            // through LONGITUDE, keeping the row as wide as the header; adding an
                            // address column means changing this count too.
                            if (address == null) {
                                for (int i = 0; i < 13; i++)
                                    csvPrinter.print(null);
                            } else {
                                csvPrinter.print(address.main);
                                csvPrinter.print(address.zipcode);
                                csvPrinter.print(address.city);
                                csvPrinter.print(address.entryCode);
                                csvPrinter.print(address.interphone);
                                csvPrinter.print(address.building);
                                csvPrinter.print(address.stairs);
                                csvPrinter.print(address.level);
                                csvPrinter.print(address.flatNumber);
                                csvPrinter.print(address.company);
                                csvPrinter.print(address.extra);
                                csvPrinter.print(address.latitude);
                                csvPrinter.print(address.longitude);
                            }

                            csvPrinter.println();
                        }
                    }

                } catch (Exception e) {
                    // A failure on one client ends the whole export, possibly after some of that
                    // client's rows were written.
                    e.printStackTrace();
                    break;
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            try {
                csvPrinter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * monthOfYear is Joda's 1 to 12. Counts quantities of simple items per product and per day of
     * that month, then writes one row per product with a column per day and a total.
     */
    public static void exportStats(int year, int monthOfYear, Context context) {
        MutableDateTime start = new MutableDateTime();
        MutableDateTime end = new MutableDateTime();
        start.setDate(year, monthOfYear, 1);
        try {
            // Joda rejects an hour that falls in a daylight-saving gap in the default zone, so the
            // start moves to 03:00 in that case.
            start.setHourOfDay(2);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            start.setHourOfDay(3);
        }
        start.setMinuteOfHour(0);
        start.setSecondOfMinute(0);
        start.setMillisOfSecond(0);
        // end takes start's instant and moves one month on, so the window runs from 02:00 on the
        // first of the month to the same hour on the first of the next, and the le clause below
        // includes that last instant.
        end.setMillis(start);
        end.addMonths(1);

        // product name -> quantity sold per day of month
        Map<String, SparseIntArray> data = new TreeMap<>();
        // Any failure in the query or aggregation is sent to both crash reporters, and the file is
        // still written with whatever was collected so far.
        try {
            Dao<DBEntryOrder, Integer> ordersDao = DBHelper.getHelper(context).getOrdersDao();
            QueryBuilder<DBEntryOrder, Integer> queryBuilder = ordersDao.queryBuilder();
            Where<DBEntryOrder, Integer> where = queryBuilder.where();
            where.eq("app", Application.APP_ID);
            where.ge("time", start.getMillis() / 1000);
            where.le("time", end.getMillis() / 1000);
            where.in("status", "7");
            where.and(4);

            // The TreeMap keeps product names sorted, so the rows come out in alphabetical order.
            CloseableIterator<DBEntryOrder> iterator = queryBuilder.iterator();
            try {
                while (iterator.hasNext()) {
                    DBEntryOrder dbOrder = iterator.next();

                    JSONObject jsonOrder = JsonParser.parse(dbOrder.order);
                    if (jsonOrder.length() == 0)
                        continue;

                    Order order = Order.fromJSON(jsonOrder);
                    for (BaseItem item : order.items) {
                        // Only ItemSimple entries are counted; other BaseItem kinds are left out
                        // of the stats.
                        if (item instanceof ItemSimple) {
                            SparseIntArray qtyByDay = data.get(item.name);
                            if (qtyByDay == null) {
                                qtyByDay = new SparseIntArray();
                                data.put(item.name, qtyByDay);
                            }
                            // Order time is stored in seconds and multiplied to milliseconds; the
                            // day is taken in the default zone. If product A already has 2 on day
                            // 5 and an order that day adds 3, day 5 becomes 5.
                            int day = new DateTime(dbOrder.time * 1000L).getDayOfMonth();
                            int qty = qtyByDay.get(day, 0);
                            qty += ((ItemSimple) item).quantity;
                            qtyByDay.put(day, qty);
                        }
                    }
                }
            } finally {
                iterator.close();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String filename = "ProCaisse_Stats_" + dateFormatter.print(System.currentTimeMillis());
        CSVPrinter csvPrinter = CSVExport.getCSVPrinter(new File(downloadsDir, filename + ".csv").getAbsolutePath());
        if (csvPrinter == null)
            return;

        List<String> header = new ArrayList<>();
        header.add("Produit");
        // The month's length comes from the requested year and month, so February gives 28 or 29
        // day columns and the header has days plus two cells.
        DateTime dateTime = new DateTime(year, monthOfYear, 1, 0, 0, 0, 0);
        Log.msg("dateTime ", dateTime);
        int maxDays = dateTime.dayOfMonth().getMaximumValue();
        Log.msg("maxDays ", maxDays);
        int day;

        // Zero-pads month and day, so month 3 and day 7 give the header "07/03".
        String month_ = monthOfYear < 10 ? "0" + monthOfYear : monthOfYear + "";
        for (day = 1; day <= maxDays; day++) {
            String day_ = day < 10 ? "0" + day : day + "";
            header.add(day_ + "/" + month_);
        }
        header.add("Total");
        try {
            csvPrinter.printRecord(header.toArray(new Object[header.size()]));
        } catch (IOException e) {
            e.printStackTrace();
            try {
                csvPrinter.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        int total;
        // Each row holds the product name, one count per day (0 where the array has no entry) and
        // their sum, so it matches the header width.
        for (Map.Entry<String, SparseIntArray> entry : data.entrySet()) {
            try {
                csvPrinter.print(entry.getKey());

                SparseIntArray values = entry.getValue();
                total = 0;
                for (day = 1; day <= maxDays; day++) {
                    int qty = values.get(day, 0);
                    csvPrinter.print(qty);
                    total += qty;
                }
                csvPrinter.print(total);

                csvPrinter.println();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            csvPrinter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the text under a single "data" key and queues it asynchronously as an event in the
     * "debug" collection of the shared Keen client; no result is checked.
     */
    public static void sendToKeen(String data) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("data", data);
        KeenClient.client().addEventAsync("debug", event);
    }


    /**
     * With newOrders true only finished orders with z_ticket 0 are taken, as in exportOpenOrders;
     * with false, finished orders with any z_ticket value are included. Orders go into a JSON
     * array that is written to a file and then sent to WebserviceRemote.
     */
    public static void exportOpenOrders2(Application app, boolean newOrders) {
        Dao<DBEntryOrder, Integer> ordersDao;
        try {
            ordersDao = DBHelper.getHelper(app).getOrdersDao();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

        CloseableIterator<DBEntryOrder> iterator;
        try {
            if (!newOrders) {
                iterator = ordersDao.queryBuilder().orderBy("time", true)
                        .where()
                        .eq("app", app.prefs.appId().get())
                        .eq("status", OrderStatus.COMMANDE_TERMINEE.code)
                        .and(2)
                        .iterator();
            } else {
                iterator = ordersDao.queryBuilder().orderBy("time", true)
                        .where()
                        .eq("app", app.prefs.appId().get())
                        .eq("status", OrderStatus.COMMANDE_TERMINEE.code)
                        .eq("z_ticket", 0)
                        .and(3)
                        .iterator();
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

        String prefix = app.prefs.appId().get() + "_";
        JSONArray ordersForExport = new JSONArray();
        try {
            while (iterator.hasNext()) {
                try {
                    // Orders whose JSON parses empty are skipped, and only id, raw order, time and
                    // status are kept for each export entry.
                    DBEntryOrder dbOrder = iterator.nextThrow();
                    JSONObject jsonOrder = JsonParser.parse(dbOrder.order);
                    if (jsonOrder.length() == 0)
                        continue;

                    JSONObject orderForExport = new JSONObject();
                    orderForExport.put("_ID", dbOrder.id);
                    orderForExport.put("ORDER", dbOrder.order);
                    orderForExport.put("TIME", dbOrder.time);
                    orderForExport.put("STATUS", dbOrder.status);

                    ordersForExport.put(orderForExport);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    break;
                }
            }
        } finally {
            try {
                iterator.close();
            } catch (SQLException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        // Sends only the collected count, before the file is written or the data is sent.
        sendToKeen("sending export for numorders:" + ordersForExport.length());

        JSONObject exportData = new JSONObject();
        try {
            exportData.put("app_id", Application.APP_ID);
            // The timestamp is in seconds, matching the unit of the order TIME values.
            exportData.put("timestamp", new Instant().getMillis() / 1000L);
            exportData.put("orders", ordersForExport);
        } catch (JSONException e) {
            // On a JSON error the object may be incomplete, yet it is still written and sent
            // below.
            Crashlytics.logException(e);
        }

        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name is only the Paris date plus ".json", so a later export on the same day
        // overwrites this file.
        File file = new File(downloadsFolder, dateFormatter.print(new Instant()) + ".json");
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(exportData.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs whether or not the file write succeeded, sending the same object that was written.
        WebserviceRemote.sendNewStats(app.networkHelper, exportData);
    }

    /**
     * Maps the keys cb, cash, tr and avoir to formatted amounts read from the nested
     * order.payments object. If either nested object is missing, the JSONException branch instead
     * puts the whole total_price under the one key picked from the order's payment type.
     */
    private static Map<String, String> getPayments(JSONObject order) {
        Map<String, String> payments_ = new HashMap<>();

        try {
            JSONObject payments = order.getJSONObject("order").getJSONObject("payments");

            long cb = Price.get(payments, "cb");
            long cash = Price.get(payments, "cash");
            long tr = Price.get(payments, "tr");
            long avoir = Price.get(payments, "avoir");

            payments_.put("cb", Price.format(cb));
            payments_.put("cash", Price.format(cash));
            payments_.put("tr", Price.format(tr));
            payments_.put("avoir", Price.format(avoir));
        } catch (JSONException e) {
            // no detailed payments: the whole total goes to the single payment type
            Payment payment = Payment.get(order);
            // In this branch the map has exactly one entry; for example a CREDIT_CARD order gets
            // only "cb" set to its formatted total.
            long total = Price.get(order, "total_price");
            switch (payment) {
                case CREDIT_CARD:
                    payments_.put("cb", Price.format(total));
                    break;
                case RESTO_TICKET:
                    payments_.put("tr", Price.format(total));
                    break;
                case AVOIR:
                    payments_.put("avoir", Price.format(total));
                    break;
                // Every payment type not listed above, including cash itself, books the total as
                // cash.
                default:
                    payments_.put("cash", Price.format(total));
                    break;
            }
        }
        return payments_;
    }
}
