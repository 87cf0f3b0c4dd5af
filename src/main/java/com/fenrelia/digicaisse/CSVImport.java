/*
 * Reads semicolon-delimited CSV files with Apache Commons CSV and stores their rows through
 * ORMLite DAOs as orders, clients, phones and addresses. Each import gets a parser from
 * getCSVParser, treats the first record as a header, reads the other records by column position
 * and hands the parser to closeParser when its loop ends. The two client imports run inside
 * BackgroundTask and post a Done event on Bus: false when the parser or a DAO can't be obtained,
 * true once every row has been walked. importOrders runs on the calling thread and posts nothing.
 * In all three, a SQLException on one row is printed and the loop goes on to the next row.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.fenrelia.digicaisse.database.Address;
import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.DBEntryOrder;
import com.fenrelia.digicaisse.database.DBHelper;
import com.fenrelia.digicaisse.database.Phone;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public abstract class CSVImport {

    /**
     * Returns null instead of throwing when the file can't be opened, so each caller checks for
     * null before iterating. The FileReader belongs to the parser and is released only through
     * closeParser.
     */
    private static CSVParser getCSVParser(String path ) {
        CSVFormat csvFormat = CSVFormat.DEFAULT.withDelimiter(';').withRecordSeparator("\n");
        CSVParser csvParser = null;
        try {
            FileReader fileReader = new FileReader(path);
            csvParser = new CSVParser(fileReader, csvFormat);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return csvParser;
    }

    /**
     * Errors on close are printed and swallowed, so an import still finishes and reports after a
     * failed close. The parser passed in must not be null.
     */
    private static void closeParser(CSVParser csvParser) {
        try {
            csvParser.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The filename is resolved inside the public Downloads directory, and column 0 is never read.
     * An order is inserted only when no stored order has the same time and app values, so
     * importing the same file twice adds nothing the second time.
     */
    public static void importOrders(Application app, String filename) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File src = new File(downloadsDir, filename);

        Dao<DBEntryOrder, Integer> ordersDao;
        try {
            DBHelper dbHelper = DBHelper.getHelper(app);
            ordersDao = dbHelper.getOrdersDao();
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }

        CSVParser csvParser = getCSVParser(src.getAbsolutePath());
        if (csvParser != null) {
            Iterator<CSVRecord> itRows = csvParser.iterator();
            itRows.next(); // Skip header

            while (itRows.hasNext()) {
                CSVRecord row = itRows.next();
                // Columns are read by position: 1 order text, 2 time, 3 ready, 4 status, 5 remote
                // id, 6 synced, 7 updated, 8 app id.
                String order = row.get(1);
                long time = Long.parseLong(row.get(2));
                long ready = Long.parseLong(row.get(3));
                int status = Integer.parseInt(row.get(4));
                int remoteId = Integer.parseInt(row.get(5));
                // Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or
                // "yes" in these columns is imported as false.
                boolean synced = Boolean.parseBoolean(row.get(6));
                boolean updated = Boolean.parseBoolean(row.get(7));
                int appId = Integer.parseInt(row.get(8));

                // A fresh Where per row, so clauses do not pile up between rows
                Where<DBEntryOrder, Integer> where = ordersDao.queryBuilder().where();

                try {
                    // and(2) joins the two preceding eq clauses with AND. For time 1000 and app 3
                    // it looks up the first order whose time is 1000 and whose app is 3; a hit
                    // means this row is skipped.
                    DBEntryOrder dbOldEntry = where.eq("time", time).eq("app", appId).and(2).queryForFirst();
                    if (dbOldEntry == null) {
                        DBEntryOrder dbEntryOrder = new DBEntryOrder(order, time, ready, status, remoteId, synced, updated, appId);
                        ordersDao.create(dbEntryOrder);
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
            closeParser(csvParser);
        }
    }

    /**
     * Columns 0 to 7 identify a client. Each client is reused from earlier in this run, found in
     * the database by all eight of those values, or built new, and is then written with
     * createOrUpdate.
     */
    public static void importClients(Context context) {
        BackgroundTask.execute(() -> {
            String filename = "";
            CSVParser csvParser = getCSVParser(filename);
            if (csvParser == null) {
                Bus.post(new Done(false));
                return;
            }

            Dao<Client, Integer> clientsDao;
            try {
                DBHelper dbHelper = DBHelper.getHelper(context);
                clientsDao = dbHelper.getClientDao();
            } catch (SQLException e) {
                e.printStackTrace();
                closeParser(csvParser);
                Bus.post(new Done(false));
                return;
            }

            Iterator<CSVRecord> itRows = csvParser.iterator();
            itRows.next(); // Skip header

            // Caches clients by key for this run only, so later rows with the same key reuse the
            // same Client object without another query.
            Map<String, Client> map = new HashMap<>();

            while (itRows.hasNext()) {
                CSVRecord row = itRows.next();
                String firstName = row.get(0);
                String lastName = row.get(1);
                String email = row.get(2);
                boolean isPro = Boolean.parseBoolean(row.get(3));
                int birthdate = Integer.parseInt(row.get(4));
                int year = Integer.parseInt(row.get(5));
                int month = Integer.parseInt(row.get(6));
                int day = Integer.parseInt(row.get(7));
                // Address
                String address = row.get(8);
                String address2 = row.get(9);
                double longitude = Double.parseDouble(row.get(10));
                double latitude = Double.parseDouble(row.get(11));
                String phone = row.get(12);

                // The key is the plain concatenation of seven values; for example "Ann", "Lee",
                // "a@x", 5, 1990, 4 and 2 give "AnnLeea@x5199042".
                String mapKey = firstName + lastName + email + birthdate + year + month + day;
                Client client = map.get(mapKey);

                if (client == null) {
                    try {
                        // and(8) joins the eight eq clauses with AND, so a stored client matches
                        // only when every listed column equals the row's value. If the query
                        // throws, client stays null and a new one is built below.
                        client = clientsDao.queryBuilder().where()
                                .eq("first_name", firstName)
                                .eq("last_name", lastName)
                                .eq("email", email)
                                .eq("birthdate", birthdate)
                                .eq("year", year)
                                .eq("month", month)
                                .eq("day", day)
                                .eq("is_pro", isPro)
                                .and(8)
                                .queryForFirst();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // A new client is built from the names, the email, the pro flag and the
                    // birth date fields, so the lookup above finds it on the next import.
                    if (client == null) {
                        client = new Client(firstName, lastName, email, isPro);
                        client.birthdate = birthdate;
                        client.year = year;
                        client.month = month;
                        client.day = day;
                    }

                    // A freshly built client is cached too, so later rows with the same key update
                    // that same object instead of creating new rows.
                    map.put(mapKey, client);
                }

                try {
                    // createOrUpdate inserts when the object has no stored id yet and updates the
                    // matching row otherwise, so a cached client is rewritten on each repeat
                    // rather than duplicated.
                    clientsDao.createOrUpdate(client);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            closeParser(csvParser);
            // Posted as success even when some rows failed with a SQLException.
            Bus.post(new Done(true));
        });
    }

    /**
     * Reads the given file. Every row makes a new Client, Phone and Address with no lookup of
     * existing entries, so importing the same file twice stores everything twice.
     */
    public static void importClients2(Context context, File file) {
        BackgroundTask.execute(() -> {
            String filename = file.getAbsolutePath();
            CSVParser csvParser = getCSVParser(filename);
            if (csvParser == null) {
                Bus.post(new Done(false));
                return;
            }

            Dao<Client, Integer> clientsDao;
            Dao<Phone, Integer> phonesDao;
            Dao<Address, Integer> addressesDao;
            try {
                DBHelper dbHelper = DBHelper.getHelper(context);
                clientsDao = dbHelper.getClientDao();
                phonesDao = dbHelper.getPhoneDao();
                addressesDao = dbHelper.getAddressDao();
            } catch (SQLException e) {
                e.printStackTrace();
                closeParser(csvParser);
                Bus.post(new Done(false));
                return;
            }

            Iterator<CSVRecord> itRows = csvParser.iterator();
            // Checked first so that an empty file still posts Done(true), with nothing stored.
            if (itRows.hasNext())
                itRows.next(); // Skip header

            while (itRows.hasNext()) {
                CSVRecord row = itRows.next();
                // A row with fewer than six columns throws IndexOutOfBoundsException from get, and
                // the catch below skips that row.
                try {
                    // Columns: 0 phone, 1 first name, 2 last name, 3 address, 4 state code, 5
                    // city. All whitespace is stripped from the phone, so "06 12 34" becomes
                    // "061234".
                    String phone = row.get(0).replaceAll("\\s+", "");
                    String firstName = row.get(1);
                    String lastName = row.get(2);
                    String address = row.get(3);
                    String stateCode = row.get(4);
                    String city = row.get(5);

                    Client client = new Client(firstName, "", "", false);
                    // The client is stored before the Phone and Address that refer to it. If one
                    // of the later creates fails, the rows already written stay.
                    clientsDao.create(client);
                    Phone phoneEntry = new Phone(phone, "Mobile", client);
                    phonesDao.create(phoneEntry);
                    // The last name goes into the Address entry; the Client gets only the first
                    // name.
                    Address addressEntry = new Address(address, stateCode, city, "", "", "", "", "", "", lastName, "", client);
                    addressesDao.create(addressEntry);
                } catch (SQLException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            closeParser(csvParser);
            Bus.post(new Done(true));
        });
    }

    /**
     * Event posted on Bus at the end of each client import. success is false only when the parser
     * or a DAO could not be obtained.
     */
    public static class Done {
        public final boolean success;

        public Done(boolean success) {
            this.success = success;
        }
    }

}
