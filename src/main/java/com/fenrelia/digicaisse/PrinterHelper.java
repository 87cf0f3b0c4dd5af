/*
 * Lays out and sends the app's printed tickets: kitchen tickets split per printer and per part,
 * customer receipts with a VAT breakdown, Z and closing reports, expense notes, credit notes,
 * lists and reports, and tickets rebuilt from HTML. init copies the preferences into static
 * fields, and the print methods read only those statics, so it needs to run before printing. Most
 * print methods first set the shared TICKET_WIDTH and AVAILABLE_WIDTH, which the padding and
 * alignment helpers read, so text is laid out for the target printer. Content is built into a
 * Ticket2, or into PrinterCommand parts of a Ticket, and handed to printTicket, which picks the
 * transport from the printer name. VAT totals come from getTotalsByVAT followed by applyDiscounts,
 * and receipts, Z tickets and expense notes all use that pair.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.fenrelia.digicaisse.basket.BaseItem;
import com.fenrelia.digicaisse.basket.Ingredient;
import com.fenrelia.digicaisse.basket.ItemCustom;
import com.fenrelia.digicaisse.basket.ItemCut;
import com.fenrelia.digicaisse.basket.ItemFidelityDiscount;
import com.fenrelia.digicaisse.basket.ItemFixedDiscount;
import com.fenrelia.digicaisse.basket.ItemMenu;
import com.fenrelia.digicaisse.basket.ItemNext;
import com.fenrelia.digicaisse.basket.ItemPercentDiscount;
import com.fenrelia.digicaisse.basket.ItemSimple;
import com.fenrelia.digicaisse.basket.Option;
import com.fenrelia.digicaisse.basket.OptionChoice;
import com.fenrelia.digicaisse.basket.Order;
import com.fenrelia.digicaisse.database.PreparationItem;
import com.fenrelia.digicaisse.database.ShoppingItem;
import com.fenrelia.digicaisse.database.TicketRestoBatch;
import com.fenrelia.digicaisse.network.NetworkHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Abstract with only static members, so the class is used through its static methods and holds no
 * per-instance state.
 */
abstract public class PrinterHelper {

    /**
     * Alignment codes for PrinterCommand.Builder.align; ALIGN_LEFT is also handed to Ticket2 as
     * the first argument when kitchen item lines are printed.
     */
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_RIGHT = 2;
    /**
     * Built by init from CUSTOMER_TICKET_WIDTH characters, so it keeps the customer width even
     * inside kitchen-width text; LINE_OF_STARS below is built the same way from '#'.
     */
    public static String LINE_OF_DASHES;
    public static String LINE_OF_STARS;
    /**
     * HAS_CASH_DRAWER is the default drawer flag for customer tickets; when CASH_DRAWER_ON_OXHOO
     * is true, the drawer openings here post CashDrawer.Open on Bus instead of putting an open
     * command in the printed ticket.
     */
    public static boolean HAS_CASH_DRAWER;
    public static boolean CASH_DRAWER_ON_OXHOO;
    /**
     * When false, the change line is left off customer tickets whatever giveBack holds.
     */
    public static boolean PRINT_GIVE_BACK;
    public static int MIN_TICKET_LINES;
    public static boolean SINGLE_ORDER_TYPE;
    /**
     * CUSTOMER_TICKET_WIDTH is the full line length in characters for bar tickets;
     * AVAILABLE_CUSTOMER_WIDTH is derived from it in init and caps item names through formatMax.
     */
    public static int CUSTOMER_TICKET_WIDTH;
    public static int AVAILABLE_CUSTOMER_WIDTH;
    /**
     * Used for both the full and the available width on kitchen tickets, so kitchen names are cut
     * only at the full line length.
     */
    public static int KITCHEN_TICKET_WIDTH;
    /**
     * Current layout widths read by appendLine, formatMax and the align helpers. Most print
     * methods set them first; the helpers hold no width of their own, so they use whatever value
     * the most recent setter left.
     */
    public static int TICKET_WIDTH;
    public static int AVAILABLE_WIDTH;
    /**
     * Printer name for customer tickets and reports; init replaces it with barUsbDevice when
     * barConnexion is "USB". printTicket decides the transport from the shape of this string.
     */
    public static String barIP;
    /**
     * Default copy counts: numKitchenTickets through the three-argument printKitchenTickets,
     * numBarTickets through printCustomerTicket(int, Order, long).
     */
    public static int numKitchenTickets;
    public static int numBarTickets;
    /**
     * barTicketHeader already ends with the two newlines appended in init; the footers are stored
     * as read.
     */
    public static String barTicketHeader;
    public static String barTicketFooter;
    public static String avoirTicketFooter;
    /**
     * All three formatters print in the Europe/Paris zone whatever the device zone;
     * dateMonthFormatter and dateFormatterFull also use French month names.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy").withZone(DateTimeZone.forID("Europe/Paris"));
    private static final DateTimeFormatter dateMonthFormatter = DateTimeFormat.forPattern("MMMM yyyy").withLocale(Locale.FRANCE).withZone(DateTimeZone.forID("Europe/Paris"));
    public static final DateTimeFormatter dateFormatterFull = DateTimeFormat.forPattern("dd/MM/yyyy - HH:mm").withLocale(Locale.FRANCE).withZone(DateTimeZone.forID("Europe/Paris"));
    /**
     * Chooses the image argument given to the header PrinterCommand of expense notes and credit
     * notes.
     */
    public static boolean printLogo;
    /**
     * Target size for the logo decode in init; getResizedBitmap stretches to exactly these values,
     * so a non-square logo is distorted.
     */
    public static final int LOGO_WIDTH = 256; // change logo size here
    public static final int LOGO_HEIGHT = 256;
    /**
     * Selects setTextSize(2, 2) or size(2, 2) on kitchen tickets instead of the (1, 2) default.
     */
    public static boolean BOLDER_KITCHEN_TICKET;
    private static boolean PRINT_PAYMENTS;
    public static boolean ADD_DESCRIPTION_ON_KICTHEN_TICKETS;
    private static boolean ADD_CANCELED_ORDERS_ON_Z_TICKET;
    private static boolean PRINT_TABLE_ON_CUSTOMER_TICKET;
    public static boolean ADD_TOTAL_ON_KICTHEN_TICKETS;
    private static boolean DONT_PRINT_NUM_ORDER_ON_KICTHEN_TICKETS;
    private static boolean PRINT_ALL_INGREDIENTS;
    private static boolean PRINT_ALLO_RESTO_ALSO_IN_KITCHEN;
    private static boolean PRINT_CUSTOMER_NAME_ON_KITCHEN;
    public static boolean DELIVERY_SERVICES;
    public static int BAR_PRINTER_BAUDRATE;
    public static int KITCHEN_PRINTER_BAUDRATE;
    /**
     * When true, delivery customer tickets and both HTML ticket types are sent a second time to
     * the default kitchen printer.
     */
    private static boolean printDeliveryTicketAlsoInKitchen;

    /**
     * Copies the preferences into the static fields. Order matters in places: barIP and
     * DEFAUKT_KITCHEN_IP are read first and overwritten further down by the USB device names, and
     * Ticket2.init receives barTicketHeader only after its two newlines are added. Calling it
     * again re-reads everything and reloads the logo.
     */
    public static void init(Context context, Settings_ prefs) {
        MIN_TICKET_LINES = prefs.minTicketLines().get();
        SINGLE_ORDER_TYPE = prefs.singleOrderType().get();
        CUSTOMER_TICKET_WIDTH = prefs.customerTicketWidth().get();
        KITCHEN_TICKET_WIDTH = prefs.kitchenTicketWidth().get();
        // Example: a 48-column customer width leaves 31 columns for names. The width must be at
        // least 17, since formatMax cuts with substring(0, AVAILABLE_WIDTH).
        AVAILABLE_CUSTOMER_WIDTH = CUSTOMER_TICKET_WIDTH - 17;
        // new char[n] holds n NUL characters and replace turns each into '-', giving a line
        // exactly CUSTOMER_TICKET_WIDTH long; a width of 0 gives an empty string.
        LINE_OF_DASHES = new String(new char[CUSTOMER_TICKET_WIDTH]).replace("\0", "-");
        LINE_OF_STARS = new String(new char[CUSTOMER_TICKET_WIDTH]).replace("\0", "#");
        barIP = prefs.barIP().get();
        numKitchenTickets = prefs.numKitchenTickets().get();
        numBarTickets = prefs.numBarTickets().get();
        barTicketHeader = prefs.barTicketHeader().get() + "\n\n";
        barTicketFooter = prefs.barTicketFooter().get();
        avoirTicketFooter = prefs.avoirTicketFooter().get();
        printLogo = prefs.printLogo().get();
        // These go into static fields of ItemSimple, which getItemsByPrinters and
        // getItemsByPrintersAndParts use for items without a printerIP and for ItemNext markers.
        ItemSimple.DEFAUKT_KITCHEN_IP = prefs.defaultKitchenIP().get();
        ItemSimple.USE_ONLINE_IP_INFORMATION = prefs.useOnlineIPs().get();
        Ticket2.init(barTicketHeader, barTicketFooter);
        BOLDER_KITCHEN_TICKET = prefs.bolderKitchenTicket().get();

        // Cleared before the try so that a missing "home" image or a failed load never leaves the
        // logo of an earlier init in place.
        Printer.logoBitmap = null;
        try {
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case skips loading.
            JSONObject images = Data.infos.getJSONObject("theme").getJSONObject("images");
            if(!images.isNull("home")) {
                String appDir = context.getFilesDir().getPath();
                String logoPath = appDir + "/images/restaurant/logo/" + images.getString("home");

                // The logo file lives under the app's private files directory; getResizedBitmap
                // returns null for a file it can't decode, which leaves the logo off.
                Printer.logoBitmap = getResizedBitmap(LOGO_WIDTH, LOGO_HEIGHT, logoPath);
            }
        } catch (Exception e) {
            // Any exception, from missing theme keys to a failed decode, is only printed; init
            // carries on and logoBitmap stays null.
            e.printStackTrace();
		}

        HAS_CASH_DRAWER = prefs.hasCashDrawer().get();
        PRINT_GIVE_BACK = prefs.printGiveBack().get();

        // The connexion and USB device fields are declared at the end of the class; they are read
        // here so the two overrides below can apply.
        barConnexion = prefs.barConnexion().get();
        defaultKitchenConnexion = prefs.defaultKitchenConnexion().get();

        barUsbDevice = prefs.barUsbDevice().get();
        defaultKitchenUsbDevice = prefs.defaultKitchenUsbDevice().get();
        BAR_PRINTER_BAUDRATE = prefs.barPrinterBaudrate().get();

        // With a "USB" connexion the device name replaces the printer name, and printTicket later
        // classifies that name by its dots and slashes. equals is called on the preference value,
        // so it must not be null.
        if(barConnexion.equals("USB")) {
            barIP = barUsbDevice;
        }
        if(defaultKitchenConnexion.equals("USB")) {
            ItemSimple.DEFAUKT_KITCHEN_IP = defaultKitchenUsbDevice;
        }

        printDeliveryTicketAlsoInKitchen = prefs.printDeliveryTicketAlsoInKitchen().get();
        CASH_DRAWER_ON_OXHOO = prefs.cashDrawerOnOxhoo().get();

        ADD_DESCRIPTION_ON_KICTHEN_TICKETS = prefs.addDescriptionOnKitchenTickets().get();
        ADD_TOTAL_ON_KICTHEN_TICKETS = prefs.addTotalOnKitchenTickets().get();
        DONT_PRINT_NUM_ORDER_ON_KICTHEN_TICKETS = prefs.dontPrintNumOrderOnKitchenTickets().get();
        PRINT_TABLE_ON_CUSTOMER_TICKET = prefs.printTableOnCustomerTicket().get();
        ADD_CANCELED_ORDERS_ON_Z_TICKET = prefs.addCanceledOrdersOnZTicket().get();

        PRINT_PAYMENTS = prefs.printPaymentsOnCustomerTicket().get();

        PRINT_ALL_INGREDIENTS = prefs.printAllIngredients().get();
        PRINT_ALLO_RESTO_ALSO_IN_KITCHEN = prefs.printAlloRestoAlsoInKitchen().get();
        PRINT_CUSTOMER_NAME_ON_KITCHEN = prefs.printCustomerNameOnKitchen().get();

        DELIVERY_SERVICES = prefs.displayDeliveryOrdersServices().get();
    }

    /**
     * Uses the configured kitchen copy count.
     */
    public static void printKitchenTickets(int idOrderFromServer, Order order, String identifiant) {
        printKitchenTickets(idOrderFromServer, order, numKitchenTickets, identifiant);
    }

    /**
     * Prints kitchen tickets for an order. If the order has a server id (order.id != -1) and a
     * copy count other than -1, only the changes since order.previousItems are printed through
     * diff. Otherwise the full order is grouped by printer and by part, one Ticket2 is built per
     * printer with every part ending in a cut, and that Ticket2 is sent numPrints times, or once
     * when numPrints is -1.
     */
    public static void printKitchenTickets(int idOrderFromServer, Order order, int numPrints, String identifiant) {

        // Both widths get the kitchen value so formatMax truncates item names at the full kitchen
        // line.
        TICKET_WIDTH = KITCHEN_TICKET_WIDTH;
        AVAILABLE_WIDTH = TICKET_WIDTH;

        if (order.id != -1 && numPrints != -1) {
            diff(idOrderFromServer, order, numPrints, identifiant);
        } else {
            // Keys are printer names, values the parts for that printer in order; the map is a
            // HashMap, so printers are visited in hash order and the "Ticket x/y" numbers follow
            // that order.
            Map<String, List<List<BaseItem>>> printerAndParts = getItemsByPrintersAndParts(order.items);

            int numAllTickets = printerAndParts.size();
            int numCurrTicket = 1;
            // -1 selects one copy; any other value prints that many.
            boolean isDefaultNumPrints = numPrints == -1;
            // Reused scratch buffer; each use starts with setLength(0), so text from a previous
            // item never leaks into the next line.
            StringBuilder sb = new StringBuilder(4096);

            for (Map.Entry<String, List<List<BaseItem>>> entry : printerAndParts.entrySet()) {

                // One Ticket2 per printer holds every part for that printer; the parts are
                // separated by cut() calls but sent as one job.
                Ticket2 ticket2 = new Ticket2(KITCHEN_TICKET_WIDTH, KITCHEN_TICKET_WIDTH);

                if(BOLDER_KITCHEN_TICKET) {
                    ticket2.setTextSize(2, 2);
                }
                else {
                    ticket2.setTextSize(1, 2);
                }

                String printerIP = entry.getKey();
                List<List<BaseItem>> parts = entry.getValue();
                // Counts only non-empty parts: getItemsByPrintersAndParts can leave an empty
                // trailing part when an ItemCut comes after the last item for this printer.
                int numParts = 0;
                for (List<BaseItem> part : parts) {
                    if (!part.isEmpty()) {
                        ++numParts;
                    }
                }
                int numCurrPart = 1;
                // A single-part printer gets one "Ticket x/y" line when there are several
                // printers, or always with LE_SPECIALE. Example with two printers of one part
                // each: the first prints "Ticket 1/2", the second "Ticket 2/2".
                if (numParts == 1 && (numAllTickets != 1 || Application.LE_SPECIALE)) {
                    // print ticket x/y
                    if (!Application.LE_SPECIALE) {
                        ticket2.addNewLine(2, "Ticket %d/%d", numCurrTicket, numAllTickets);
                    } else {
                        ticket2.addNewLine(3, String.format("Ticket %d/%d", numCurrTicket, numAllTickets), order.type.name);
                    }
                    ++numCurrTicket;
                }
                for (List<BaseItem> items : parts) {
                    if (!items.isEmpty()) {
                        // With several parts, each part repeats the same "Ticket x/y" (x moves on
                        // only after the loop) followed by "Partie a/b"; one printer with two
                        // parts prints "Partie 1/2" then "Partie 2/2", with "Ticket 1/1" above
                        // each only under LE_SPECIALE.
                        if (numParts > 1) { // more than 1 part
                            if (!Application.LE_SPECIALE) {
                                if (numAllTickets != 1) {
                                    // print ticket x/y  - Partie a/b
                                    ticket2.addNewLine(2, "Ticket %d/%d", numCurrTicket, numAllTickets);
                                }
                            } else {
                                if (numAllTickets != 1) {
                                    // print ticket x/y  - Partie a/b
                                    ticket2.addNewLine(3, String.format("Ticket %d/%d", numCurrTicket, numAllTickets), order.type.name);
                                } else if (Application.LE_SPECIALE) {
                                    // print ticket 1/1  - Partie a/b
                                    ticket2.addNewLine(3, "Ticket 1/1", order.type.name);
                                }
                            }

                            ticket2.addNewLine(2, "Partie %d/%d", numCurrPart, numParts);
                            ++numCurrPart;
                        }
                        sb.setLength(0);
                        // The Ticket2 overload writes the date, device suffix, order number,
                        // table, covers and optional customer name straight into ticket2 before
                        // the items.
                        addKitchenHeader(ticket2, idOrderFromServer, order, identifiant);
                        ticket2.addNewLine(sb.toString());
                        for (BaseItem item : items) {
                            // Entries that are neither ItemSimple nor ItemNext print nothing;
                            // ItemSimple entries print only when cook is set, and an ItemNext
                            // prints a centered "FAIRE SUIVRE" separator.
                            if (item instanceof ItemSimple) {
                                ItemSimple itemSimple = (ItemSimple) item;
                                if (itemSimple.cook) {
                                    if(!BOLDER_KITCHEN_TICKET) {
                                        ticket2.setTextSize(1, 2);
                                    }
                                    // The item name is printed in reversed text and then padded
                                    // with spaces up to TICKET_WIDTH, so the reversed band spans
                                    // the whole line. Example: width 32 and " 2* Pizza" (9
                                    // characters) adds 23 spaces.
                                    ticket2.setReversedText(true);
                                    String itemFormattedToQtyName;
                                    // A quantity of 1 prints just the name; otherwise "q* "
                                    // precedes it, and formatMax then cuts the whole string to
                                    // AVAILABLE_WIDTH.
                                    if (itemSimple.quantity == 1) {
                                        itemFormattedToQtyName = formatMax(" " + item.name);
                                    } else {
                                        itemFormattedToQtyName = formatMax(" " + itemSimple.quantity + "* " + item.name);
                                    }
                                    ticket2.align(ALIGN_LEFT, itemFormattedToQtyName);
                                    if (itemFormattedToQtyName.length() < TICKET_WIDTH) {
                                        int numSpace = TICKET_WIDTH - itemFormattedToQtyName.length();
                                        for (int i = 0; i < numSpace; ++i) {
                                            ticket2.append(" ");
                                        }
                                    }
                                    ticket2.setReversedText(false);
                                    ticket2.blankLine(1);
                                    if(!BOLDER_KITCHEN_TICKET) {
                                        ticket2.setTextSize(1, 2);
                                    }
                                    sb.setLength(0);

                                    // The description is skipped when null, empty or the literal
                                    // text "null".
                                    if (ADD_DESCRIPTION_ON_KICTHEN_TICKETS && !(item instanceof ItemCustom)) { // les items custom n'ont pas de description separes, la description est donnee dans detail
                                        if(itemSimple.description != null && !itemSimple.description.isEmpty() && !itemSimple.description.equals("null")) {
                                            appendLine(sb, "%s", itemSimple.description);
                                        }
                                    }
                                    // Passing "" as spaces puts menu components at the left edge
                                    // with a "- " prefix; ingredients and options use their own
                                    // fixed indents inside getItemDetail.
                                    String itemDetailDescription = getItemDetail(itemSimple, "");
                                    if (!itemDetailDescription.isEmpty()) {
                                        sb.append(itemDetailDescription);
                                    }
                                    ticket2.addNewLine(ALIGN_LEFT, sb.toString());
                                }
                            } else if (item instanceof ItemNext) {
                                ticket2.blankLine(1);
                                ticket2.centerWithDashes("FAIRE SUIVRE");
                                ticket2.blankLine(1);
                            }
                        }
                        // Both branches add the same footer; LE_SPECIALE then prints the current
                        // date at normal size and four blank lines, while outside it
                        // addKitchenFooter itself already adds four newlines.
                        if (!Application.LE_SPECIALE) {
                            sb.setLength(0);
                            addKitchenFooter(sb, order); // between tickets
                            ticket2.addNewLine(sb.toString());
                        } else {
                            // le special
                            sb.setLength(0);
                            addKitchenFooter(sb, order); // between tickets
                            ticket2.addNewLine(sb.toString());
                            ticket2.setTextSize(1, 1);

                            ticket2.addNewLine(2, dateFormatterFull.print(new DateTime()));

                            ticket2.blankLine(4);
                        }
                        // Each part ends with its own cut so parts come out as separate slips from
                        // one job.
                        ticket2.cut();
                    }
                }
                // A multi-part printer advances the ticket number once, after all its parts,
                // matching the single increment for a one-part printer.
                if (numParts > 1) {
                    ++numCurrTicket;
                }
                // The complete Ticket2 with every part is sent once per copy; each copy is a
                // separate printTicket call.
                int numCopies = isDefaultNumPrints ? 1 : numPrints;
                for (int i = 0; i < numCopies; ++i) {
                    printTicket(printerIP, ticket2, "Commande n°" + String.valueOf(idOrderFromServer), "L'impression du ticket cuisine a échoué.");
                }
            }
        }
    }

    /**
     * On-site orders print two copies, others one. giveBack is -1 so no change line appears, and
     * there is no header or footer; addModifOrderLabel puts a "MODIFICATION COMMANDE" banner at
     * the top instead.
     */
    public static void printCustomerTicketNoHeader(int idOrderFromServer, Order order, boolean addModifOrderLabel) {
        printCustomerTicket(idOrderFromServer, order, order.type == OrderType.COMMANDE_SUR_PLACE ? 2 : 1, -1, HAS_CASH_DRAWER, false, addModifOrderLabel);
    }

    /**
     * Full receipt with header and footer, the configured number of copies and the configured
     * drawer setting.
     */
    public static void printCustomerTicket(int idOrderFromServer, Order order, long giveBack) {
        printCustomerTicket(idOrderFromServer, order, numBarTickets, giveBack, HAS_CASH_DRAWER, true, false);
    }

    /**
     * Same as printCustomerTicket but never opens the drawer, whatever HAS_CASH_DRAWER holds.
     */
    public static void printCustomerTicketNoDrawer(int idOrderFromServer, Order order, int numPrints, long giveBack) {
        printCustomerTicket(idOrderFromServer, order, numPrints, giveBack, false, true, false);
    }

    /**
     * Builds all numPrints copies into a single Ticket2, each copy ending with five blank lines
     * and a cut, then sends it to barIP in one job. The header is used when addHeaderAndFooter is
     * true, otherwise the modification banner when addModifOrderLabel is true. For delivery orders
     * with printDeliveryTicketAlsoInKitchen set, the same Ticket2 also goes to the default kitchen
     * printer.
     */
    public static void printCustomerTicket(int idOrderFromServer, Order order, int numPrints, long giveBack, boolean hasCashDrawer, boolean addHeaderAndFooter, boolean addModifOrderLabel) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        Ticket2 ticket2 = new Ticket2(CUSTOMER_TICKET_WIDTH, AVAILABLE_CUSTOMER_WIDTH);

        for (int i = 0; i < numPrints; ++i) {
            if(addHeaderAndFooter) {
                ticket2.addHeader();
            }
            else if (addModifOrderLabel) { // rajoute MODIFICATION COMMANDE en haut du petit ticket (lorsqu'une commande est modifiee)
                ticket2.setTextSize(1, 2);
                ticket2.centerWithDashes("MODIFICATION COMMANDE");
                ticket2.setTextSize(1, 1);
                ticket2.blankLine(1);
            }

            // Delivery orders get a block framed by '#' lines. With DELIVERY_SERVICES it shows
            // only deliveryGuy as the service; otherwise it shows name, phone, the address lines
            // when an address is set, payment name and deliveryGuy.
            if (order.type == OrderType.COMMANDE_A_LIVRER) {
                ticket2.addLineOfStars();
                if(!DELIVERY_SERVICES) {
                    ticket2.addNewLine(3, "# Nom du client: " + order.customerName, "#");
                    ticket2.addNewLine(3, "# Numéro du client: " + order.customerPhone, "#");
                    if (order.customerAddress == null) {
                        // do nothing
                    } else {
                        ticket2.addNewLine(3, "# Adresse de livraison:", "#");
                        for (String line : order.customerAddress.asLines()) {
                            ticket2.addNewLine(3, "# " + line, "#");
                        }
                    }
                    ticket2.addLineOfDashes();
                    ticket2.addNewLine(3, "# Mode de paiement: " + order.payment.name, "#");
                    ticket2.addNewLine(3, "# Nom du livreur: " + order.deliveryGuy, "#");
                }
                else {
                    ticket2.addNewLine(3, "# Service de livraison: " + order.deliveryGuy, "#");
                }
                ticket2.addLineOfStars();
            } else if (order.customerName != null && !order.customerName.isEmpty() && !order.customerName.equalsIgnoreCase("Client inconnu")) {
                ticket2.addLineOfStars();
                ticket2.addNewLine(3, "# Nom du client: " + order.customerName, "#");
                ticket2.addLineOfStars();
            }

            ticket2.addLineOfDashes();
            // Without the table option the line shows the order number and date, or with
            // LE_SPECIALE a double-size short number; with it, "BAR" for table -1 or "TABLE n",
            // plus the date.
            if(!PRINT_TABLE_ON_CUSTOMER_TICKET) {
                if (!Application.LE_SPECIALE) {
                    // Id -10 is printed as "DEMO" instead of a number.
                    ticket2.addNewLine(3, "COMMANDE " + (idOrderFromServer == -10 ? "DEMO" : idOrderFromServer), dateFormatterFull.print(new DateTime()));
                } else {

                    ticket2.setTextSize(2, 2);

                    // The first digit's character code is raised by 16, turning a digit into a
                    // letter ('1' becomes 'A'), and digits[1] is skipped: for id 1234 the line is
                    // "N° A34". The id needs at least four characters, otherwise digits[3] throws
                    // ArrayIndexOutOfBoundsException.
                    if (Application.LE_SPECIALE) {
                        char[] digits = String.valueOf(idOrderFromServer).toCharArray();
                        digits[0] += 16;
                        ticket2.addNewLine(1, "N° " + digits[0] + digits[2] + digits[3]);
                    } else {
                        ticket2.addNewLine(1, "N° " + idOrderFromServer);
                    }

                    ticket2.setTextSize(1, 1);
                }
            }
            else {
                ticket2.addNewLine(3, order.table == -1 ? "BAR" : "TABLE " + order.table, dateFormatterFull.print(new DateTime()));
            }

            // The order type name appears only when several order types are in use and the order
            // has no table.
            if(!SINGLE_ORDER_TYPE && order.table == -1) {
                ticket2.addNewLine(order.type.name.toUpperCase());
            }
            ticket2.addLineOfDashes();

            // Column heading; the rows below put item names on the left and the unit price and
            // line total on the right.
            ticket2.addNewLine(3, "QTE DESIGNATION", "PRIX  TOTAL");
            for (BaseItem item : order.items) {
                // Discount types are tested before ItemSimple, so they print as one label and
                // price line even if one of them is also an ItemSimple. Their price is printed as
                // stored.
                if (item instanceof ItemFixedDiscount) {
                    final String price = Price.format(item.price);
                    ticket2.addNewLine(3, item.name, price);
                } else if (item instanceof ItemPercentDiscount) {
                    final String label = item.name + " " + item.detail;
                    final String price = Price.format(item.price);
                    ticket2.addNewLine(3, label, price);
                } else if (item instanceof ItemFidelityDiscount) {
                    final String price = Price.format(item.price);
                    // Fidelity discounts read the offered item from detail: "1 <detail>
                    // offert(e)".
                    ticket2.addNewLine(3,   "1 " + item.detail + " offert(e)", price);
                }
                else if (item instanceof ItemSimple) {
                    final ItemSimple itemSimple = (ItemSimple) item;

                    // Quantities under 10 get an extra space so names line up with two-digit
                    // quantities: "3  Pizza" and "12 Pizza" start the name in the same column. The
                    // cut uses ticket2.formatMax, not the static formatMax.
                    final String itemNameFormatted = ticket2.formatMax(itemSimple.quantity + (itemSimple.quantity < 10 ? " " : "") + " " + item.name);
                    // The right column joins the unit price and the line total (price × quantity).
                    // A 4-character total is preceded by two extra spaces and a 5-character one by
                    // one, so totals of 4 to 6 characters take six places; longer totals are
                    // appended as they are.
                    String rightColumn = Price.format(itemSimple.price * itemSimple.quantity);
                    String centerColumn = Price.format(itemSimple.price) + " ";

                    if (rightColumn.length() == 4) {
                        centerColumn += "  " + rightColumn;
                    } else if(rightColumn.length() == 5) {
                        centerColumn += " " + rightColumn;
                    }
                    else {
                        centerColumn += rightColumn;
                    }

                    ticket2.addNewLine(3, itemNameFormatted, centerColumn);

                    // Returns already padded lines (ingredients, priced options, menu components,
                    // custom detail), appended as raw text under the item line.
                    final String itemDetailDescription = getItemDetailWithPrice(itemSimple);

                    if (!itemDetailDescription.isEmpty()) {
                        ticket2.append(itemDetailDescription);
                    }
                }
            }

            ticket2.addLineOfDashes();
            // The delivery fee gets its own line and separator only when positive; it is not part
            // of totalsByVAT, which counts ItemSimple entries only.
            if (order.deliveryPrice > 0) {
                ticket2.addNewLine(3, "Livraison", Price.format(order.deliveryPrice));
                ticket2.addLineOfDashes();
            }

            // getTotalsByVAT sums items per rate, highest rate first, then applyDiscounts takes
            // the order's discounts off those totals starting at the highest rate. Total HT is the
            // sum of Price.getBasePrice over the discounted totals.
            Map<Double, Long> totalsByVAT = getTotalsByVAT(order);
            applyDiscounts(order.items, totalsByVAT);
            long totalPriceHT = 0;
            for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
                totalPriceHT += Price.getBasePrice(entry.getKey(), entry.getValue());
            }

            ticket2.addNewLine("Total HT: %s\n", Price.formatWithSymbol2(totalPriceHT));

            for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
                double VAT = entry.getKey();
                long totalForVAT = entry.getValue();
                // %c with '%' adds a literal percent sign after the rate; Locale.FRANCE applies to
                // this format call.
                String typeVAT = String.format(Locale.FRANCE, "TVA %s%c", Price.formatClean(VAT), '%');
                // The VAT for a rate is its discounted total minus the base amount for that rate,
                // so HT plus the VAT lines adds back to the discounted item total.
                String totalVAT = Price.formatWithSymbol2(totalForVAT - Price.getBasePrice(VAT, totalForVAT));
                ticket2.addNewLine("%s: %s\n", typeVAT, totalVAT);
            }

            ticket2.blankLine(2);

            ticket2.setTextSize(2, 2);
            // The amount due comes from order.totalPrice, not from the VAT map, so the discount
            // split above does not change it.
            ticket2.addNewLine(2, "NET A PAYER: " + Price.formatWithSymbol2(order.totalPrice));
            ticket2.setTextSize(1, 1);
            ticket2.blankLine(1);

            // The payment detail lists only the methods with a non-zero amount.
            if(PRINT_PAYMENTS) {
                ticket2.blankLine(1);
                ticket2.centerWithDashes("DETAIL PAIEMENT");
                if(order.cash != 0) {
                    ticket2.addNewLine("ESPECE: %s", Price.formatWithSymbol2(order.cash));
                }
                if(order.cb != 0) {
                    ticket2.addNewLine("CB: %s", Price.formatWithSymbol2(order.cb));
                }
                if(order.tr != 0) {
                    ticket2.addNewLine("TR: %s", Price.formatWithSymbol2(order.tr));
                }
                if(order.avoir != 0) {
                    ticket2.addNewLine("AVOIR: %s", Price.formatWithSymbol2(order.avoir));
                }
                if(order.check != 0) {
                    ticket2.addNewLine("CHEQUE: %s", Price.formatWithSymbol2(order.check));
                }
            }

            if (PRINT_GIVE_BACK) {
                // -1 means there is no change to print; printCustomerTicketNoHeader always passes
                // it.
                if (giveBack != -1) {
                    ticket2.addNewLine(2, "Rendu monnaie: " + Price.formatWithSymbol2(giveBack));
                }
            }

            ticket2.blankLine(1);
            if(addHeaderAndFooter) {
                ticket2.addFooter();
            }

            if (Application.LE_SPECIALE) {
                ticket2.blankLine(1);
                ticket2.addNewLine(2, dateFormatterFull.print(new DateTime()));
            }

            ticket2.blankLine(5);
            ticket2.cut();

            // add cashdrawer opening code
            if (i == 0 && hasCashDrawer) {
                if(!CASH_DRAWER_ON_OXHOO) {
                    ticket2.openCashDrawer();
                }
                else {
                    Bus.post(new CashDrawer.Open());
                }
            }
        }

        // All copies go out in one job to the bar printer.
        printTicket(barIP, ticket2, "Commande n°" + String.valueOf(idOrderFromServer), "L'impression du ticket caisse a échoué.");
        if ((order.type == OrderType.COMMANDE_A_LIVRER && printDeliveryTicketAlsoInKitchen)) {
            // print ticket also in kitchen
            AVAILABLE_WIDTH = TICKET_WIDTH = KITCHEN_TICKET_WIDTH;
            printTicket(ItemSimple.DEFAUKT_KITCHEN_IP, ticket2, "Commande n°" + String.valueOf(idOrderFromServer), "L'impression du ticket cuisine a échoué.");
        }
    }

    /**
     * Aggregates every finished (COMMANDE_TERMINEE) or canceled (COMMANDE_ANNULEE) order in
     * orders, ignoring other statuses, into payment totals per method, totals per identifier and
     * totals per VAT rate, kept apart for the two statuses. It then prints a centered report on
     * the bar printer: the day when typeRecap is 0, the month otherwise. The canceled section
     * appears only with ADD_CANCELED_ORDERS_ON_Z_TICKET.
     */
    public static void generateZTicket(Application app, JSONObject orders, int typeRecap, Instant time) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        long totalCB = 0;
        long totalCash = 0;
        long totalTR = 0;
        long totalAvoir = 0;
        long totalCheck = 0;

        long totalCanceledCB = 0;
        long totalCanceledCash = 0;
        long totalCanceledTR = 0;
        long totalCanceledAvoir = 0;
        long totalCanceledCheck = 0;

        // Plain HashMaps, so the VAT lines on the Z ticket follow hash order rather than the
        // highest-rate-first order of getTotalsByVAT.
        Map<Double, Long> totalsByVAT = new HashMap<>();
        Map<Double, Long> totalsCanceledByVAT = new HashMap<>();

        // JSONObjects used as maps from identifier to running total; optLong returns 0 for an
        // identifier not yet seen.
        JSONObject totalByGuids = new JSONObject();
        JSONObject totalCanceledByGuids = new JSONObject();

        int numOrders = 0;
        int numCanceledOrders = 0;
        String guid = "";

        // Identifiers are stored without this app id prefix.
        String prefix = app.prefs.appId().get() + "_";

        Iterator<?> it = orders.keys();
        while (it.hasNext()) {
            String key = (String) it.next();

            try {
                JSONObject o = orders.getJSONObject(key);
                OrderStatus status = OrderStatus.get(o);
                if (status == OrderStatus.COMMANDE_TERMINEE || status == OrderStatus.COMMANDE_ANNULEE) {
                    JSONObject order = o.getJSONObject("order");

                    // The identifier is normalised by dropping the app prefix and renaming the
                    // first "digicaisse" or "protactile" to "procaisse", so these spellings sum
                    // together; with prefix "42_", "42_digicaisse_1" becomes "procaisse_1". An
                    // order without guid counts as "procaisse". replaceFirst treats its first
                    // argument as a regular expression.
                    if(!o.isNull("guid")) {
                        guid = o.getString("guid").replaceFirst(prefix, "");
                        guid = guid.replaceFirst("digicaisse", "procaisse");
                        guid = guid.replaceFirst("protactile", "procaisse");
                    }
                    else {
                        guid = "procaisse";
                    }

                    long totalByGuid = 0;
                    if (status == OrderStatus.COMMANDE_TERMINEE) {
                        totalByGuid = totalByGuids.optLong(guid);
                        ++numOrders;
                    } else {
                        totalByGuid = totalCanceledByGuids.optLong(guid);
                        ++numCanceledOrders;

                        Log.msg("new canceled order");
                    }

                    // With a payments object the order is split over the five methods. Without it
                    // getJSONObject throws JSONException, and the catch books the whole
                    // total_price on the single method from Payment.get, counting any method not
                    // listed there as cash.
                    try { // try to get information about the order payment (may be multiple payments for the same order so this order.payment may not be set)
                        JSONObject payments = order.getJSONObject("payments");

                        long cb = Price.get(payments, "cb");
                        long cash = Price.get(payments, "cash");
                        long tr = Price.get(payments, "tr");
                        long avoir = Price.get(payments, "avoir");
                        long check = Price.get(payments, "check");

                        if (status == OrderStatus.COMMANDE_TERMINEE) {
                            totalCB += cb;
                            totalCash += cash;
                            totalTR += tr;
                            totalAvoir += avoir;
                            totalCheck += check;
                        } else {
                            totalCanceledCB += cb;
                            totalCanceledCash += cash;
                            totalCanceledTR += tr;
                            totalCanceledAvoir += avoir;
                            totalCanceledCheck += check;
                        }

                        // The identifier total counts every method; canceled orders go to their
                        // own per-identifier map.
                        totalByGuid += cb + cash + tr + avoir + check;
                    } catch (JSONException e) {
                        Payment payment = Payment.get(o);
                        final long totalPrice = Price.get(o, "total_price");
                        switch (payment) {
                            case CREDIT_CARD:
                                if (status == OrderStatus.COMMANDE_TERMINEE) {
                                    totalCB += totalPrice;
                                } else {
                                    totalCanceledCB += totalPrice;
                                }
                                break;
                            case RESTO_TICKET:
                                if (status == OrderStatus.COMMANDE_TERMINEE) {
                                    totalTR += totalPrice;
                                } else {
                                    totalCanceledTR += totalPrice;
                                }
                                break;
                            case AVOIR:
                                if (status == OrderStatus.COMMANDE_TERMINEE) {
                                    totalAvoir += totalPrice;
                                } else {
                                    totalCanceledAvoir += totalPrice;
                                }
                                break;
                            case CHEQUE:
                                if (status == OrderStatus.COMMANDE_TERMINEE) {
                                    totalCheck += totalPrice;
                                } else {
                                    totalCanceledCheck += totalPrice;
                                }
                                break;
                            default:
                                if (status == OrderStatus.COMMANDE_TERMINEE) {
                                    totalCash += totalPrice;
                                } else {
                                    totalCanceledCash += totalPrice;
                                }
                        }
                        totalByGuid += totalPrice;
                    }

                    if (status == OrderStatus.COMMANDE_TERMINEE) {
                        totalByGuids.put(guid, totalByGuid);
                    } else {
                        totalCanceledByGuids.put(guid, totalByGuid);
                    }

                    if(status == OrderStatus.COMMANDE_ANNULEE) {
                        Log.msg("totalCanceledByGuids", totalCanceledByGuids);
                    }

                    // VAT totals are rebuilt from the order itself with the same getTotalsByVAT
                    // and applyDiscounts steps as the receipt, then merged into the map for the
                    // order's status. Example: two finished orders with 20.0 totals of 500 and 300
                    // leave 800 under 20.0.
                    Order order_model = Order.fromJSON(o);
                    Map<Double, Long> totalsByVAT_ = getTotalsByVAT(order_model);
                    applyDiscounts(order_model.items, totalsByVAT_);

                    for (Map.Entry<Double,Long> entry : totalsByVAT_.entrySet()) {
                        double tax = entry.getKey();
                        long price = entry.getValue();

                        if (status == OrderStatus.COMMANDE_TERMINEE) {
                            if (totalsByVAT.containsKey(tax)) {
                                totalsByVAT.put(tax, totalsByVAT.get(tax) + price);
                            } else {
                                totalsByVAT.put(tax, price);
                            }
                        } else {
                            if (totalsCanceledByVAT.containsKey(tax)) {
                                totalsCanceledByVAT.put(tax, totalsCanceledByVAT.get(tax) + price);
                            } else {
                                totalsCanceledByVAT.put(tax, price);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error in one order is logged through Crashlytics and Crittercism and
                // printed; the order is skipped from that point, but amounts already added for it
                // stay in the totals.
                Crashlytics.logException(e);
                Crittercism.logHandledException(e);
                e.printStackTrace();
            }
        }
        StringBuilder sb = new StringBuilder(1024);
        // TTC totals are the sums of the payment methods, not of the VAT maps.
        long totalTTC = totalCB + totalCash + totalTR + totalAvoir + totalCheck;
        long totalCanceledTTC = totalCanceledCB + totalCanceledCash + totalCanceledTR + totalCanceledAvoir + totalCanceledCheck;

        // With LE_SPECIALE the part of the device name after its last '_' is printed right aligned
        // first, unless the name is "procaisse"; "shop_2" prints "2".
        if (Application.LE_SPECIALE) {
            String deviceName = app.prefs.deviceName().get();
            if(!deviceName.equals("procaisse")) {
                String[] chunks = deviceName.split("_");
                appendLine(sb, formatAlignRight(chunks[chunks.length - 1]));
            }
            appendLine(sb, "%s", "");
        }

        String date;
        // typeRecap 0 prints the day as dd/MM/yyyy; any other value prints the upper-cased French
        // month and year. date is then reused as the job title with a "JOUR " or "MOIS " prefix.
        if (typeRecap == 0) {
            date = dateFormatter.print(time);
            appendLine(sb, "\n%s%s", "LE ", date);
            date = "JOUR " + date;
        } else {
            date = dateMonthFormatter.print(time).toUpperCase();
            appendLine(sb, "\n%s%s", "MOIS DE ", date);
            date = "MOIS " + date;
        }
        appendLine(sb, "\n%s%s", "CA Total TTC: ", Price.formatWithSymbol(totalTTC));

        Log.msg("totalTTC", totalTTC, "CA Total TTC: ", Price.formatWithSymbol(totalTTC));

        long totalPriceHT = 0;

        // Lines read "Dont TVA <rate>%: <amount>", and the base amounts are summed for the HT
        // total as on the customer ticket.
        for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
            double VAT = (double) entry.getKey();
            long totalForVAT = entry.getValue();
            String typeVAT = String.format(Locale.FRANCE, "Dont TVA %s%c: ", Price.formatClean(VAT), '%');
            String totalVAT = Price.formatWithSymbol(totalForVAT - Price.getBasePrice(VAT, totalForVAT));
            Log.msg("check VAT", Price.formatClean(VAT) + "%", "totalForVAT", totalForVAT, "totalVAT", totalVAT);
            appendLine(sb, "%s", typeVAT + totalVAT);
            Log.msg(typeVAT + totalVAT);
            totalPriceHT += Price.getBasePrice(entry.getKey(), entry.getValue());
        }

        appendLine(sb, "%s%s", "CA Total HT: ", Price.formatWithSymbol(totalPriceHT));
        Log.msg("CA Total HT: ", Price.formatWithSymbol(totalPriceHT));

        appendLine(sb, "\n%s%s", "Espèces: ", Price.format(totalCash) + " " + Price.CURRENCY);
        appendLine(sb, "%s%s", "CB: ", Price.format(totalCB) + " " + Price.CURRENCY);
        appendLine(sb, "%s%s", "Ticket Resto: ", Price.format(totalTR) + " " + Price.CURRENCY);
        appendLine(sb, "%s%s", "Avoir: ", Price.format(totalAvoir) + " " + Price.CURRENCY);
        appendLine(sb, "%s%s", "Chèques: ", Price.format(totalCheck) + " " + Price.CURRENCY);

        Log.msg("Espèces: ", Price.format(totalCash) + " " + Price.CURRENCY);
        Log.msg("CB: ", Price.format(totalCB) + " " + Price.CURRENCY);
        Log.msg("Ticket Resto: ", Price.format(totalTR) + " " + Price.CURRENCY);
        Log.msg("Avoir: ", Price.format(totalAvoir) + " " + Price.CURRENCY);
        Log.msg("Chèques: ", Price.format(totalCheck) + " " + Price.CURRENCY);

        // The per-identifier breakdown appears only when more than one identifier was seen; with
        // one, its total would equal the TTC total.
        if (totalByGuids.length() > 1) {
            appendLine(sb, "\n%s", "Total TTC par identifiant:");
            Iterator<?> keys = totalByGuids.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    long total = totalByGuids.getLong(key);
                    appendLine(sb, "%s: %s", key, Price.formatWithSymbol(total));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        appendLine(sb, "\n%s%s\n\n", "Nombre de commandes: ", String.valueOf(numOrders));

        if(ADD_CANCELED_ORDERS_ON_Z_TICKET) {
            appendLine(sb, "%s", formatCenterWithDashes("ANNULATIONS"));
            appendLine(sb, "\n%s%s", "Nombre de commandes: ", String.valueOf(numCanceledOrders));
            appendLine(sb, "\n%s%s\n\n", "TOTAL TTC: ", Price.formatWithSymbol2(totalCanceledTTC));
        }

        // Header and body are both centered at double height; the cut is on the body, so the
        // report ends in one cut.
        PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader).align(ALIGN_CENTER).size(1, 2).build();
        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).align(ALIGN_CENTER).size(1, 2).cut().build();

        Ticket ticket = new Ticket.Builder().add(headerPart).add(contentPart).build();

        printTicket(barIP, ticket, "Z" + date, "L'impression du ticket Z a échoué.");
    }

    /**
     * Clears HAS_CASH_DRAWER for the duration of the call and restores the saved value afterwards.
     */
    public static void printExpenseAccountNoDrawer(Order order, int numCouverts, int numPrints) {
        boolean tmp = HAS_CASH_DRAWER;
        HAS_CASH_DRAWER = false;
        printExpenseAccount(order, numCouverts, numPrints);
        HAS_CASH_DRAWER = tmp;
    }

    /**
     * Prints an invoice-style note for an order: number, date, order type, covers, price per
     * cover, HT and VAT lines, then a large "NET A PAYER" line and the footer. All numPrints
     * copies are added to one Ticket and sent in one job to the bar printer.
     */
    public static void printExpenseAccount(Order order, int numCouverts, int numPrints) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "%s", LINE_OF_DASHES);
        appendLine(sb, "%s", formatAlignLeftRight("FACTURE " + order.idLocal, "LE " + dateFormatterFull.print(new DateTime())));
        appendLine(sb, "%s", LINE_OF_DASHES);

        appendLine(sb, "%s\n", formatAlignLeftRight(order.type.name, "Nombre de couverts: " + numCouverts));

        // The price per cover is the total as a double divided by numCouverts; with 0 covers the
        // double division gives Infinity or NaN instead of throwing.
        String prixParCouv = Price.format(Price.toDouble(order.totalPrice) / numCouverts);

        appendLine(sb, "%s", formatAlignLeftRight("Prix par couverts:", prixParCouv));


        appendLine(sb, "%s\n", LINE_OF_DASHES);

        // Same VAT steps as the customer ticket: discounts come off the highest rates first.
        Map<Double, Long> totalsByVAT = getTotalsByVAT(order);
        applyDiscounts(order.items, totalsByVAT);
        long totalPriceHT = 0;
        for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
            totalPriceHT += Price.getBasePrice(entry.getKey(), entry.getValue());
        }

        appendLine(sb, "%s: %s", "Total HT", Price.formatWithSymbol2(totalPriceHT));

        for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
            double VAT = (double) entry.getKey();
            long totalForVAT = entry.getValue();
            // %% gives the literal percent sign; unlike the receipt and the Z ticket, no locale is
            // passed here, so the default locale applies.
            String typeVAT = String.format("TVA %s%%", Price.formatClean(VAT));
            String totalVAT = Price.formatWithSymbol2(totalForVAT - Price.getBasePrice(VAT, totalForVAT));
            appendLine(sb, "%s: %s", typeVAT, totalVAT);
        }

        // Header centered at double height with printLogo choosing the image argument; the body
        // uses the builder's defaults.
        PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader).align(ALIGN_CENTER).image(printLogo ? -1 : 0).size(1, 2).build();
        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).build();
        PrinterCommand endContentPart = new PrinterCommand.Builder(String.format("\n%s\n", formatAlignRight("NET A PAYER: " + Price.formatWithSymbol2(order.totalPrice)))).style(false, true).size(2, 2).build();

        PrinterCommand extraPart = new PrinterCommand.Builder("\n" + barTicketFooter + "\n\n").align(ALIGN_CENTER).cut().build();
        Ticket.Builder ticketBuilder = new Ticket.Builder();

        // The same four PrinterCommand objects are added once per copy.
        for (int i = 0; i < numPrints; ++i) {
            ticketBuilder.add(headerPart).add(contentPart).add(endContentPart).add(extraPart);
        }

        printTicket(barIP, ticketBuilder.build(),"Commande " + String.valueOf(order.idLocal), "L'impression des notes de frais a échoué.");
    }

    /**
     * Prints a manual note for an amount not tied to an order, with one VAT rate for the whole
     * amount and optional free-text lines under the title. It also opens the drawer: through the
     * printed footer, or through a Bus event when CASH_DRAWER_ON_OXHOO is set.
     */
    public static void printExpenseAccount(long montant, int numCouverts, double tax, String info, int numPrints) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "%s", LINE_OF_DASHES);
        appendLine(sb, "%s", formatAlignLeftRight("FACTURE", "LE " + dateFormatterFull.print(new DateTime())));
        // Each line of info gets its own padded line; an empty info adds nothing.
        if (!info.isEmpty()) {
            sb.append('\n');
            String[] lines = info.split("\n");
            for (String line : lines) {
                appendLine(sb, "%s", line);
            }
        }
        appendLine(sb, "%s", LINE_OF_DASHES);

        appendLine(sb, "%s\n", "Nombre de couverts: " + numCouverts);

        String prixParCouv = Price.format(Price.toDouble(montant) / numCouverts);
        appendLine(sb, "%s", formatAlignLeftRight("Prix par couverts:", prixParCouv));

        appendLine(sb, "%s\n", LINE_OF_DASHES);

        // Base amount and VAT come from the single rate: the VAT is montant minus the base, so the
        // two lines add up to montant.
        final long totalPriceHT = Price.getBasePrice(tax, montant);
        appendLine(sb, "%s: %s", "Total HT", Price.formatWithSymbol2(totalPriceHT));
        String typeVAT = String.format("TVA %s%%", Price.formatClean(tax));
        String totalVAT = Price.formatWithSymbol2(montant - totalPriceHT);
        appendLine(sb, "%s: %s", typeVAT, totalVAT);

        PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader).align(ALIGN_CENTER).image(printLogo ? -1 : 0).size(1, 2).build();
        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).build();
        PrinterCommand endContentPart = new PrinterCommand.Builder(String.format("\n%s\n", formatAlignRight("NET A PAYER: " + Price.formatWithSymbol2(montant)))).style(false, true).build();

        PrinterCommand extraPart;
        // The drawer command sits in the footer part, which is added once per copy, so each copy
        // carries it. The Bus event is posted once, before printing.
        if(!CASH_DRAWER_ON_OXHOO) {
            extraPart = new PrinterCommand.Builder("\n" + barTicketFooter + "\n\n").align(ALIGN_CENTER).cut().openDrawer(true).build();
        }
        else {
            extraPart = new PrinterCommand.Builder("\n" + barTicketFooter + "\n\n").align(ALIGN_CENTER).cut().build();
            Bus.post(new CashDrawer.Open());
        }

        Ticket.Builder ticketBuilder = new Ticket.Builder();
        for (int i = 0; i < numPrints; ++i) {
            ticketBuilder.add(headerPart).add(contentPart).add(endContentPart).add(extraPart);
        }
        printTicket(barIP, ticketBuilder.build(), "Note de frais manuelle", "L'impression des notes de frais a échoué.");
    }

    /**
     * Prints a credit note for pvcBonSortie in large text, with the header, the current date and
     * avoirTicketFooter.
     */
    public static void printAvoir(long pvcBonSortie) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        StringBuilder sb = new StringBuilder();
        String avoirFormatted = Price.formatWithSymbol(pvcBonSortie);
        appendLine(sb, "\n%s%s\n", "AVOIR: ", avoirFormatted);


        // System.currentTimeMillis is printed through the Paris formatter, so the time shown is
        // Paris time.
        PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader + "\n\nLe " + dateFormatterFull.print(System.currentTimeMillis()) + "\n").align(ALIGN_CENTER).image(printLogo ? -1 : 0).size(1, 2).build();
        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).align(ALIGN_LEFT).size(2, 2).build();
        PrinterCommand extraPart = new PrinterCommand.Builder("\n" + avoirTicketFooter + "\n\n").align(ALIGN_CENTER).cut().build();

        Ticket ticket = new Ticket.Builder().add(headerPart).add(contentPart).add(extraPart).build();

        // The error message includes the formatted amount, so a failed print names the credit note
        // it concerns.
        printTicket(barIP, ticket, "AVOIR", "L'impression d'un avoir de " + avoirFormatted + " a échoué.");
    }

    /**
     * Formats the line, pads it with spaces to TICKET_WIDTH and adds a newline; longer lines are
     * kept whole. The length counts every character, newlines in the format included: with width
     * 32, "\n%s" and "abc" give 4 characters and 28 spaces. With no args the text itself is the
     * format, so a '%' in it is read as a conversion.
     */
    public static void appendLine(StringBuilder sb, String format, Object... args) {
        String formatted = String.format(format, args);

        sb.append(formatted);

        if (formatted.length() < TICKET_WIDTH) {
            int numSpace = TICKET_WIDTH - formatted.length();
            for (int i = 0; i < numSpace; ++i) {
                sb.append(' ');
            }
        }
        sb.append('\n');
    }

    /**
     * Same padding rule as appendLine; the HTML converters use this one.
     */
    public static void appendLine2(StringBuilder sb, String format, Object... args) {
        String formatted = String.format(format, args);

        sb.append(formatted);

        if (formatted.length() < TICKET_WIDTH) {
            int numSpace = TICKET_WIDTH - formatted.length();
            for (int i = 0; i < numSpace; ++i) {
                sb.append(' ');
            }
        }
        sb.append('\n');
    }

    /**
     * Pads s on the left so it ends at TICKET_WIDTH: with width 32, "Total: 12" (9 characters)
     * gets 23 spaces. s must be shorter than the width; at equal length the pattern becomes "%0s",
     * which Formatter rejects.
     */
    private static String formatAlignRight(String s) {
        int numspace = TICKET_WIDTH - s.length();
        return String.format("%" + numspace + "s%s", "", s);
    }

    /**
     * Puts s1 at the left and s2 at the right of a TICKET_WIDTH line. Example: width 32, "Prix:"
     * and "12,00" (5 characters each) give 22 spaces between. A pair exactly the width is joined
     * directly; a longer pair turns the negative count into the '-' flag, so that many spaces
     * still sit between them and the line grows past the width.
     */
    private static String formatAlignLeftRight(String s1, String s2) {
        int numspace = TICKET_WIDTH - s1.length() - s2.length();
        if (numspace == 0) {
            return String.format("%s%s", s1, s2);
        } else {
            return String.format("%s%" + numspace + "s%s", s1, "", s2);
        }
    }

    /**
     * Cuts s to AVAILABLE_WIDTH: the narrower customer limit or the full kitchen width, depending
     * on which print method set it.
     */
    public static String formatMax(String s) {
        if (s.length() > AVAILABLE_WIDTH) {
            return s.substring(0, AVAILABLE_WIDTH);
        } else {
            return s;
        }
    }

    /**
     * Centers s between two runs of (TICKET_WIDTH - length - 2) / 2 dashes; with width 32 and
     * "ANNULATIONS" (11 characters) that is 9 dashes each side, 31 characters in all, as the odd
     * remainder is dropped. s may be at most TICKET_WIDTH - 1 long, or the negative count makes
     * new char[n] throw.
     */
    private static String formatCenterWithDashes(String s) {
        int n = (TICKET_WIDTH - s.length() - 2) / 2;
        String dashes = new String(new char[n]).replace("\0", "-");
        return String.format("%s %s %s", dashes, s, dashes);
    }

    /**
     * Centers s with (TICKET_WIDTH - length) / 2 spaces on both sides; width 32 and "abc" give 14
     * + 3 + 14 = 31 characters. A zero half returns s untouched, as "%0s" is not a valid pattern.
     */
    private static String formatAlignCenter(String s) {
        int halfSpace = (TICKET_WIDTH - s.length()) / 2;
        if (halfSpace != 0) {
            return String.format("%" + halfSpace + "s%s%" + halfSpace + "s", "", s, "");
        } else {
            return s;
        }
    }

    /**
     * Receipt version of an item's detail: ingredients and priced options indented five spaces,
     * then for a menu each component with its own ingredients and options at seven, then the
     * custom detail. Option prices are multiplied by the item quantity for the item's own options
     * and by the component's quantity inside a menu.
     */
    public static String getItemDetailWithPrice(ItemSimple itemSimple) {
        int quantity = itemSimple.quantity;
        StringBuilder currItemDescription = new StringBuilder();
        currItemDescription.append(getIngredientsDetail(itemSimple, "     "));
        if (!itemSimple.options.isEmpty()) {
            currItemDescription.append(getOptionsDetailWithPrice(itemSimple.options, quantity, "     "));
        }
        if (itemSimple instanceof ItemMenu) {
            ItemMenu menu = (ItemMenu) itemSimple;
            for (ItemSimple menuItem : menu.items) {
                String itemNameFormatted = formatMax("     -" + menuItem.name);
                // A component with a base price prints that price times the menu quantity on the
                // right: quantity 2 and basePrice 150 give Price.format(300). Zero-priced
                // components print the name alone, and not at all with LE_SPECIALE, which also
                // drops component ingredients.
                if(menuItem.basePrice != 0) {
                    itemNameFormatted = formatAlignLeftRight(itemNameFormatted, Price.format(quantity * menuItem.basePrice));
                    appendLine(currItemDescription, "%s", itemNameFormatted);
                }
                else if(!Application.LE_SPECIALE) {
                    appendLine(currItemDescription, "%s", itemNameFormatted);
                }
                if(!Application.LE_SPECIALE) {
                    currItemDescription.append(getIngredientsDetail(menuItem, "       "));
                }
                if (!menuItem.options.isEmpty()) {
                    currItemDescription.append(getOptionsDetailWithPrice(menuItem.options, menuItem.quantity, "       "));
                }
            }
        }
        if (itemSimple instanceof ItemCustom) {
            appendLine(currItemDescription, "     %s", itemSimple.detail);
        }

        return currItemDescription.toString();
    }

    /**
     * Lists every choice of every option as "*name". A priced choice shows multiplier × price on
     * the right; a free one prints the name only, and with LE_SPECIALE not at all.
     */
    private static String getOptionsDetailWithPrice(List<? extends Option> options, int multiplier, String spaces) {
        StringBuilder optionsDescription = new StringBuilder();

        for (Option option : options) {
            for (OptionChoice optionChoice : option.choices) {
                String formattedName = formatMax(spaces + "*" + optionChoice.name);
                if (optionChoice.price != 0) {
                    formattedName = formatAlignLeftRight(formattedName, Price.format(multiplier * optionChoice.price));
                    appendLine(optionsDescription, "%s", formattedName);
                }
                else if(!Application.LE_SPECIALE) {
                    appendLine(optionsDescription, "%s", formattedName);
                }
            }
        }
        return optionsDescription.toString();
    }

    /**
     * Describes how an item's ingredients differ from its catalog recipe. The recipe comes from
     * Data.menus or Data.items by id; each group has an idOption and default choice ids under
     * "items", with names in Data.options. With no ingredient list every default prints "*sans
     * name". Otherwise the selected group with the same id is compared: missing defaults print
     * "*sans name", present ones print only with PRINT_ALL_INGREDIENTS, extra selections print
     * "*name". Example: defaults a, b, c and selection a, c, d give "*sans b" and "*d".
     */
    private static String getIngredientsDetail(ItemSimple itemSimple, String spaces) {
        StringBuilder out = new StringBuilder();

        JSONObject item = null;
        if (itemSimple instanceof ItemMenu) {
            item = Data.menus.optJSONObject(itemSimple.id);
        } else {
            item = Data.items.optJSONObject(itemSimple.id);
        }

        // An id found in neither catalog, or a recipe without "ingredients", gives an empty
        // string.
        if (item != null) {
            JSONArray ingredients = item.optJSONArray("ingredients");
            if (ingredients != null) {
                List<Ingredient> selectedIngredients = itemSimple.ingredients;
                for (int i = 0; i < ingredients.length(); ++i) {
                    try {
                        JSONObject ingredient = ingredients.getJSONObject(i);
                        String ingredientTypeId = ingredient.getString("idOption");

                        JSONArray choicesId = ingredient.getJSONArray("items");
                        JSONObject ingredientChoices = Data.options.getJSONObject(ingredientTypeId).getJSONObject("items");

                        if (selectedIngredients != null) { // ingredients have been defined
                            F1:
                            for (Ingredient selectedIngredient : selectedIngredients) {
                                if (selectedIngredient.id.equals(ingredientTypeId)) {

                                    // A copy, so removing matched choices leaves the item's own
                                    // list intact; whatever remains afterwards are the additions.
                                    List<OptionChoice> selectedIngredientChoices = new ArrayList<>(selectedIngredient.choices);

                                    Iterator<OptionChoice> itr;
                                    boolean found = false;

                                    for (int j = 0; j < choicesId.length(); ++j) { // for each ingredient choice
                                        // check if the ingredient exist in ingredient list of the item (pre-selected)
                                        final String ingredientChoiceId = choicesId.getString(j);
                                        // Reset for each default choice; a matched selected choice
                                        // is removed, so each selected choice can match only one
                                        // default.
                                        found = false;
                                        itr = selectedIngredientChoices.iterator();
                                        while (itr.hasNext()) {
                                            OptionChoice choice = itr.next();
                                            if (choice.id.equals(ingredientChoiceId)) {
                                                found = true;
                                                itr.remove(); // remove optionChoice from selected ingredients
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            // ingredient not found in item ingredient list
                                            String str;

                                            str = ingredientChoices.getJSONObject(ingredientChoiceId).getString("name");

                                            str = formatMax(spaces + "*sans " + str);
                                            appendLine(out, "%s", str);
                                        }
                                        else if(PRINT_ALL_INGREDIENTS) {
                                            // ingredient found in item ingredient list
                                            String str = ingredientChoices.getJSONObject(ingredientChoiceId).getString("name");
                                            str = formatMax(spaces + "*" + str);
                                            appendLine(out, "%s", str);
                                        }
                                    }

                                    for (OptionChoice choice : selectedIngredientChoices) {
                                        String str =  formatMax(spaces + "*" + choice.name);
                                        appendLine(out, "%s", str);
                                    }

                                    // Only the first selected group with the recipe's id is used;
                                    // the labelled break leaves the loop over selected groups.
                                    break F1;
                                }
                            }
                            // ingredient type not selected for this item: nothing printed
                        } else {
                            // With no ingredient list at all, every recipe choice prints as "*sans
                            // name".
                            for (int j = 0; j < choicesId.length(); ++j) {
                                final String ingredientChoiceId = choicesId.getString(j);
                                String str = ingredientChoices.getJSONObject(ingredientChoiceId).getString("name");
                                str = formatMax(spaces + "*sans " + str);
                                appendLine(out, "%s", str);
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error in one group stops that group where it failed, keeps lines
                        // already written, and moves on to the next group.
                        e.printStackTrace();
                    }
                } // end for ingredient
            }
        }
        return out.toString();
    }

    /**
     * Kitchen version of an item's detail, without prices: ingredients and options at two spaces,
     * menu components after spaces and "- " with their ingredients and options at four, then the
     * custom detail and the notes in quotes. The spaces argument affects only the component lines.
     */
    private static String getItemDetail(ItemSimple itemSimple, String spaces) {
        StringBuilder currItemDescription = new StringBuilder();

        String ingredientDetail = getIngredientsDetail(itemSimple, "  ");
        if (!ingredientDetail.isEmpty()) {
            currItemDescription.append(ingredientDetail);
        }
        if (!itemSimple.options.isEmpty()) {
            currItemDescription.append(getOptionsDetail(itemSimple.options, "  "));
        }
        if (itemSimple instanceof ItemMenu) {
            ItemMenu menu = (ItemMenu) itemSimple;
            for (ItemSimple menuItem : menu.items) {
                String itemNameFormatted = formatMax(spaces + "- " + menuItem.name);
                appendLine(currItemDescription, "%s", itemNameFormatted);
                currItemDescription.append(getIngredientsDetail(menuItem, "    "));
                if (!menuItem.options.isEmpty()) {
                    currItemDescription.append(getOptionsDetail(menuItem.options, "    "));
                }
            }
        }
        if (itemSimple instanceof ItemCustom) {
            appendLine(currItemDescription, "  %s", itemSimple.detail);
        }
        if(!itemSimple.notes.isEmpty()) {
            appendLine(currItemDescription, "  \"%s\"", itemSimple.notes);
        }

        return currItemDescription.toString();
    }

    /**
     * A shorter variant of getItemDetail: menu components with their ingredients, the custom
     * detail and the notes, but no ingredients or options of the item itself and no component
     * options.
     */
    private static String getItemDetailParadiseSushi(ItemSimple itemSimple, String spaces) {
        StringBuilder currItemDescription = new StringBuilder();

        if (itemSimple instanceof ItemMenu) {
            ItemMenu menu = (ItemMenu) itemSimple;
            for (ItemSimple menuItem : menu.items) {
                String itemNameFormatted = formatMax(spaces + "- " + menuItem.name);
                appendLine(currItemDescription, "%s", itemNameFormatted);
                currItemDescription.append(getIngredientsDetail(menuItem, "    "));
            }
        }
        if (itemSimple instanceof ItemCustom) {
            appendLine(currItemDescription, "  %s", itemSimple.detail);
        }
        if(!itemSimple.notes.isEmpty()) {
            appendLine(currItemDescription, "  \"%s\"", itemSimple.notes);
        }

        return currItemDescription.toString();
    }

    /**
     * One "* name" line per choice of every option, with no price.
     */
    private static String getOptionsDetail(List<? extends Option> options, String spaces) {
        StringBuilder optionsDescription = new StringBuilder();
        for (Option option : options) {
            for (OptionChoice optionChoice : option.choices) {
                String formattedName = formatMax(spaces + "* " + optionChoice.name);
                appendLine(optionsDescription, "%s", formattedName);
            }
        }

        return optionsDescription.toString();
    }

    /**
     * Sums price × quantity of each ItemSimple per VAT rate into a map ordered highest rate first;
     * other item types add nothing. Takeaway and delivery orders put every item under 5.5 whatever
     * the item's own rate. Example for a dine-in order: 2 × 350 at 10.0 and 1 × 200 at 20.0 give
     * {20.0: 200, 10.0: 700}.
     */
    public static Map<Double, Long> getTotalsByVAT(Order order) {
        Map<Double, Long> totalsByVAT = new TreeMap<>(VATComparator);
        for (BaseItem basItem : order.items) {
            if (basItem instanceof ItemSimple) {
                ItemSimple item = (ItemSimple) basItem;
                final double tax = order.type == OrderType.COMMANDE_A_EMPORTER || order.type == OrderType.COMMANDE_A_LIVRER ? 5.5 : item.tax;
                if (totalsByVAT.containsKey(tax)) {
                    totalsByVAT.put(tax, totalsByVAT.get(tax) + item.price * item.quantity);
                } else {
                    totalsByVAT.put(tax, item.price * item.quantity);
                }
            }
        }
        return totalsByVAT;
    }

    // highest VAT rate first
    private static Comparator<Double> VATComparator = new Comparator<Double>() {
        @Override
        public int compare(Double vat1, Double vat2) {
            // Arguments swapped against Double.compareTo, which reverses the natural order; rates
            // equal under compareTo share one TreeMap entry.
            return vat2.compareTo(vat1);
        }
    };

    /**
     * Takes the order's discounts off the per-rate totals in the map's order, highest rate first
     * for maps from getTotalsByVAT. An entry larger than what is left is reduced and the method
     * stops; an equal entry is removed and it stops; a smaller entry is removed and its amount
     * taken off the rest. Example: {20.0: 200, 10.0: 700} and a discount of 300 leave {10.0: 600}.
     * A discount larger than everything leaves the map empty.
     */
    public static void applyDiscounts(List<BaseItem> items, Map<Double, Long> totalsByVAT) {
        long totalDiscount = 0;
        for (BaseItem baseItem : items) {
            if (baseItem instanceof ItemFixedDiscount ||
                    baseItem instanceof ItemPercentDiscount ||
                    baseItem instanceof ItemFidelityDiscount) {
                // Prices are subtracted, so a discount stored as -300 adds 300 here; a sum that is
                // not positive changes nothing.
                totalDiscount -= baseItem.price;
            }
        }

        if (totalDiscount > 0) {
            Iterator<Map.Entry<Double, Long>> it = totalsByVAT.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Double, Long> entry = it.next();
                long totalForVAT = entry.getValue();
                long diff = totalForVAT - totalDiscount;
                if (diff > 0) {
                    entry.setValue(totalForVAT - totalDiscount);
                    return;
                } else if (diff == 0) {
                    it.remove();
                    return;
                } else {
                    totalDiscount -= totalForVAT;
                    it.remove();
                }
            }
        }
    }

    /**
     * Opens the drawer without printing text: either a ticket holding only the open-drawer
     * command, sent to the bar printer, or a CashDrawer.Open event on Bus.
     */
    public static void openCashDrawer() {
        if(!CASH_DRAWER_ON_OXHOO) {
            PrinterCommand cashDrawerCmd = new PrinterCommand.Builder().openDrawer(true).build();
            Ticket ticket = new Ticket.Builder().add(cashDrawerCmd).build();
            printTicket(barIP, ticket, "TIROIR CAISSE", "L'ouverture du tiroir caisse a échoué.");
        }
        else {
            Bus.post(new CashDrawer.Open());
        }
    }

    /**
     * Converts an HTML order into a Ticket, prints it on the bar printer, and also on the default
     * kitchen printer when either kitchen flag is set; the Ticket is returned. Only direct
     * children of body are read. Plain text builds up in sb; before each styled block the text so
     * far is flushed as a plain PrinterCommand and the styled block becomes its own command, so
     * the printed order matches the HTML order.
     */
    public static Ticket printAlloRestoTicket(String html) {
        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        Ticket.Builder builder = new Ticket.Builder();
        StringBuilder sb = new StringBuilder(4096);

        sb.append("\n\n\n\n");

        Document doc = Jsoup.parse(html);

        Elements elements = doc.body().children();
        for (Element element : elements) {
            switch (element.tagName()) {
                case "h1":
                    // add previous commad
                    builder.add(new PrinterCommand.Builder(sb.toString()).build());
                    sb.setLength(0);

                    // html() returns the inner markup, so nested tags in a heading print as
                    // literal text.
                    appendLine(sb, "%s", element.html());
                    builder.add(new PrinterCommand.Builder(sb.toString()).align(ALIGN_CENTER).style(false, true).build());
                    sb.setLength(0);
                    break;

                case "br":
                    sb.append("\n");
                    break;
                case "p":
                    boolean center = false;
                    boolean fontB = false;

                    // The class attribute must be exactly "center" or "strong"; any other value,
                    // including both classes together, prints as plain text.
                    switch (element.attr("class")) {
                        case "center":
                            center = true;
                            break;
                        case "strong":
                            fontB = true;
                            break;
                    }

                    if (center || fontB) {
                        // add previous commad
                        builder.add(new PrinterCommand.Builder(sb.toString()).build());
                        sb.setLength(0);
                    }

                    appendLine(sb, "%s", element.html());

                    if (center) {
                        builder.add(new PrinterCommand.Builder(sb.toString()).align(ALIGN_CENTER).build());
                        sb.setLength(0);
                    } else if (fontB) {
                        builder.add(new PrinterCommand.Builder(sb.toString()).style(false, true).build());
                        sb.setLength(0);
                    }

                    break;

                case "hr":
                    appendLine(sb, "%s", LINE_OF_DASHES);
                    break;

                case "table":
                    // The first child is taken as the row container; Jsoup's parser wraps bare
                    // rows in a tbody.
                    Element tbody = element.child(0);
                    for (Element tr : tbody.children()) {
                        // Three-cell rows become "qty |text ... |price" lines; any other row only
                        // adds an empty line.
                        if (tr.children().size() == 3) {
                            final Element td1 = tr.child(0);
                            final Element td2 = tr.child(1);
                            final Element td3 = tr.child(2);

                            // A first cell with more than one class marks a row printed in its own
                            // style(false, true) command: text before it is flushed first, and the
                            // row is flushed right after.
                            if (td1.classNames().size() > 1) {
                                // add previous commad
                                builder.add(new PrinterCommand.Builder(sb.toString()).build());
                                sb.setLength(0);
                            }

                            String td1Data = td1.text();

                            // An empty quantity cell becomes two spaces and a filled one gets a
                            // leading space, so "2" becomes " 2".
                            if (td1Data.isEmpty()) {
                                td1Data = "  ";
                            } else {
                                td1Data = " " + td1Data;
                            }

                            // The first node of the middle cell is the line text, taken as
                            // outerHtml so markup stays; the cell must have at least one child
                            // node.
                            Node td2Node = td2.childNode(0); // td data

                            appendLine(sb, "%s", formatAlignLeftRight(td1Data + " |" + td2Node.outerHtml(), "|" + td3.text()));
                            // Further nodes become comment lines prefixed "   |"; nodes whose
                            // markup contains "<br>" are skipped.
                            if (td2.childNodeSize() > 1) { // comments
                                for (int i = 1; i < td2.childNodeSize(); ++i) {
                                    final String content = td2.childNode(i).outerHtml().trim();
                                    if (!content.contains("<br>")) {
                                        appendLine(sb, "   |%s", content);
                                    }
                                }
                            }

                            if (td1.classNames().size() > 1) {
                                // add previous commad
                                builder.add(new PrinterCommand.Builder(sb.toString()).style(false, true).build());
                                sb.setLength(0);
                            }
                        } else {
                            sb.append('\n');
                        }
                    }
                    break;
            }
        }

        sb.append("\n");

        PrinterCommand printerCommand = new PrinterCommand.Builder(sb.toString()).build();
        builder.add(printerCommand);

        PrinterCommand endPrinterCommand = new PrinterCommand.Builder("\n\n\n\n").cut().build();
        builder.add(endPrinterCommand);

        Ticket ticket = builder.build();

        printTicket(barIP, ticket, "Commande Allo Resto", "L'impression du ticket a échoué.");

        if(printDeliveryTicketAlsoInKitchen || PRINT_ALLO_RESTO_ALSO_IN_KITCHEN) {
            // Widths change after the Ticket is built, so the kitchen copy carries the same text.
            AVAILABLE_WIDTH = TICKET_WIDTH = KITCHEN_TICKET_WIDTH;
            printTicket(ItemSimple.DEFAUKT_KITCHEN_IP, ticket, "Commande Allo Resto", "L'impression du ticket a échoué.");
        }

        return ticket;
    }

    /**
     * Converts another HTML layout into a Ticket, prints it on the bar printer, and on the default
     * kitchen printer when printDeliveryTicketAlsoInKitchen is set; the Ticket is returned. br,
     * h3, h4 and div children go through convertNode; a table is read by its tbody and tfoot, and
     * its thead is not used.
     */
    public static Ticket printChronoRestoTicket(String html) {
        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        Ticket.Builder builder = new Ticket.Builder();
        StringBuilder sb = new StringBuilder(4096);

        sb.append("\n\n\n\n");

        Document doc = Jsoup.parse(html);
        Elements elements = doc.body().children();

        for (Element element : elements) {
            switch (element.tagName()) {
                case "br":
                case "h4":
                case "h3":
                case "div":
                    convertNode(builder, sb, element);
                    sb.append("\n");
                    break;

                case "table":
                    // Slots for thead, tbody and tfoot by tag; parts[1] and parts[2] are read
                    // below without a check, so the table needs both tbody and tfoot.
                    Element[] parts = new Element[3];
                    for (Element element2 : element.children()) { // thead, tbody, tfoot
                        switch (element2.tagName()) {
                            case "thead":
                                parts[0] = element2;
                                break;
                            case "tbody":
                                parts[1] = element2;
                                break;
                            case "tfoot":
                                parts[2] = element2;
                                break;
                        }
                    }

                    appendLine(sb, "%s", formatAlignLeftRight("Qté   Libellé", "Total"));

                    for (Element tr : parts[1].children()) { // body
                        // Quantity from the first cell, padded to three characters: "1" becomes "1
                        // ", "12" becomes "12 ". Three spaces and the name from the third cell,
                        // with <strong> tags removed, follow; the total comes from the fourth
                        // cell, and the second cell is not read.
                        String left = tr.child(0).html().trim(); // qty
                        if (left.length() == 1) {
                            left += "  ";
                        } else if (left.length() == 2) {
                            left += " ";
                        }
                        String name = tr.child(2).html().replace("<strong>", "").replace("</strong>", "").trim(); // name
                        left += "   " + name;
                        String right = tr.child(3).html().trim();
                        appendLine(sb, "%s", formatAlignLeftRight(left, right));
                    }
                    sb.append("\n");
                    for (Element tr : parts[2].children()) { // footer
                        // A footer row with one cell prints as a full line; otherwise its first
                        // two cells go left and right.
                        if (tr.children().size() == 1) {
                            appendLine2(sb, "%s", tr.child(0).html());
                        } else {
                            appendLine2(sb, "%s", formatAlignLeftRight(tr.child(0).html(), tr.child(1).html()));
                        }
                    }
                    break;
            }
        }

        sb.append("\n\n\n\n");

        PrinterCommand printerCommand = new PrinterCommand.Builder(sb.toString()).build();
        builder.add(printerCommand);

        // The final command carries no text, only the cut.
        PrinterCommand endPrinterCommand = new PrinterCommand.Builder().cut().build();
        builder.add(endPrinterCommand);

        Ticket ticket = builder.build();

        printTicket(barIP, ticket, "Commande PagesJaunes Resto", "L'impression du ticket a échoué.");

        if(printDeliveryTicketAlsoInKitchen) {
            AVAILABLE_WIDTH = TICKET_WIDTH = KITCHEN_TICKET_WIDTH;
            printTicket(ItemSimple.DEFAUKT_KITCHEN_IP, ticket, "Commande PagesJaunes Resto", "L'impression du ticket a échoué.");
        }

        return ticket;
    }

    /**
     * Walks one element recursively, writing its text into sb and flushing styled headings as
     * separate commands into builder. A div is entered only when its class is exactly "span6" or
     * "row"; other divs and tags not listed here print nothing.
     */
    public static void convertNode(Ticket.Builder builder, StringBuilder sb, Element element) {
        switch (element.tagName()) {
            case "div":
                switch (element.className()) {
                    case "span6":
                    case "row":
                        for (Element element2 : element.children()) { // span6, row
                            convertNode(builder, sb, element2);
                        }
                        break;
                }
                break;

            case "ul":
                for (Element element2 : element.children()) {
                    convertNode(builder, sb, element2);
                }
                break;

            case "h4":
                // add previous commad
                builder.add(new PrinterCommand.Builder(sb.toString()).build());
                sb.setLength(0);

                // An h4 becomes its own styled command followed by a blank line; text gathered
                // before it is flushed first so order is kept.
                appendLine2(sb, "%s", element.html());
                sb.append("\n");
                builder.add(new PrinterCommand.Builder(sb.toString()).style(false, true).build());
                sb.setLength(0);
                break;

            case "h3":
                // add previous commad
                builder.add(new PrinterCommand.Builder(sb.toString()).build());
                sb.setLength(0);

                // html() writes non-breaking spaces as "&nbsp;", and those are dropped from h3
                // text.
                final String content = element.html().replaceAll("&nbsp;", "");
                appendLine2(sb, "%s", content);
                builder.add(new PrinterCommand.Builder(sb.toString()).style(false, true).build());
                sb.setLength(0);
                break;

            case "li":
                switch (element.className()) {
                    // A "first" item prints only through its child elements; text directly inside
                    // the item is not printed.
                    case "first":
                        for (Element e : element.children()) { // a, blockquote
                            convertNode(builder, sb, e);
                        }
                        break;

                    case "first capitalize":
                    case "capitalize":
                        // Capitalised items get the first letter of each word upper-cased and are
                        // followed by a blank line.
                        appendLine2(sb, "%s", capEachWord(element.html()));
                        sb.append("\n");
                        break;

                    default:
                        String content2 = element.html();
                        // A list item holding only &nbsp; prints as an empty line.
                        if (content2.equals("&nbsp;")) {
                            content2 = "";
                        } else {
                            // Blockquote tags inside a plain item are stripped, keeping their
                            // text.
                            content2 = content2.replace("<blockquote>", "").replace("</blockquote>", "");
                        }
                        appendLine2(sb, "%s", content2);
                }
                break;

            case "blockquote":
                // A quote gets a blank line before and after.
                sb.append("\n");
                appendLine2(sb, "%s", element.html());
                sb.append("\n");
                break;

            case "a":
            case "p":
                appendLine2(sb, "%s", element.html());
                break;

            case "br":
                sb.append("\n");
                break;
        }
    }

    /**
     * Upper-cases the first character of each space-separated word: "pizza royale" gives "Pizza
     * Royale". Words are split on single spaces, so two spaces in a row give an empty word whose
     * charAt(0) throws, as does empty or all-space input.
     */
    public static String capEachWord(String str) {
        final StringBuilder builder = new StringBuilder(str.length());
        String[] words = str.trim().split(" ");
        for (String word : words) {
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
        }
        return builder.toString().trim();
    }

    /**
     * Picks the transport from the printer name and runs an ActionPrint with the ticket and the
     * error texts. A name with exactly three dots, as in a dotted IPv4 address, sets neither flag;
     * otherwise exactly two slashes, as in a device path, mean serial, and anything else means
     * USB. A null or empty name prints nothing and shows a toast.
     */
    public static void printTicket(String printerName, Ticket ticket, final String errTitle, final String errMsg) {
        if(printerName != null && !printerName.isEmpty()) {
            // Each count is the length lost when that character is removed.
            int occurrenceDots = (printerName.length() - printerName.replace(".", "").length());
            int occurrenceSlashes = (printerName.length() - printerName.replace("/", "").length());

            Log.msg("countDots:", occurrenceDots);
            Log.msg("countSlashes:", occurrenceSlashes);

            boolean usbPrinter = false;
            boolean serialPrinter = false;

            if(occurrenceDots == 3) {
                usbPrinter = false;
                serialPrinter = false;
            }
            else {
                if(occurrenceSlashes == 2) {
                    usbPrinter = false;
                    serialPrinter = true;
                }
                else {
                    usbPrinter = true;
                    serialPrinter = false;
                }
            }

            Log.msg("serialPrinter", serialPrinter);

            final ActionPrint actionPrint = new ActionPrint(printerName, usbPrinter, serialPrinter, ticket, errTitle, errMsg);
            actionPrint.execute();
        }
        else {
            Popup.toast("Pas d'imprimante à l'adresse indéfinie");
        }
    }

    /**
     * Same rules as the Ticket overload, for tickets built with Ticket2.
     */
    public static void printTicket(String printerName, Ticket2 ticket, final String errTitle, final String errMsg) {
        if(printerName != null && !printerName.isEmpty()) {
            int occurrenceDots = (printerName.length() - printerName.replace(".", "").length());
            int occurrenceSlashes = (printerName.length() - printerName.replace("/", "").length());

            Log.msg("countDots:", occurrenceDots);
            Log.msg("countSlashes:", occurrenceSlashes);

            boolean usbPrinter = false;
            boolean serialPrinter = false;

            if(occurrenceDots == 3) {
                usbPrinter = false;
                serialPrinter = false;
            }
            else {
                if(occurrenceSlashes == 2) {
                    usbPrinter = false;
                    serialPrinter = true;
                }
                else {
                    usbPrinter = true;
                    serialPrinter = false;
                }
            }

            Log.msg("serialPrinter", serialPrinter);

            final ActionPrint actionPrint = new ActionPrint(printerName, usbPrinter, serialPrinter, ticket, errTitle, errMsg);
            actionPrint.execute();
        }
        else {
            Popup.toast("Pas d'imprimante à l'adresse indéfinie");
        }
    }

    /**
     * Loads an image at exactly newWidth × newHeight. The first decode reads only the size;
     * inSampleSize becomes the smaller integer ratio, so a 1024 × 768 file with a 256 × 256 target
     * gives min(4, 3) = 3 and the decoder returns a reduced bitmap. createScaledBitmap then
     * stretches it to the exact size without keeping the aspect ratio. An undecodable file gives
     * null.
     */
    public static Bitmap getResizedBitmap(int newWidth, int newHeight, String pathName) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Integer division: an image smaller than the target gives 0, which BitmapFactory treats
        // as no subsampling.
        int scaleFactor = Math.min(options.outWidth/newWidth, options.outHeight/newHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        options.inSampleSize = scaleFactor;

        Bitmap reducedResolutionBitmap = BitmapFactory.decodeFile(pathName,
                options);

        return reducedResolutionBitmap != null ? Bitmap.createScaledBitmap(reducedResolutionBitmap, newWidth, newHeight, true) : null;
    }

    /**
     * Prints the register closing ticket from prepared values: most amounts arrive as strings in
     * info, while the VAT lines are computed from totalsByVAT.
     */
    public static void printSummary(Map<String, String> info, Map<Double, Long> totalsByVAT, long totalTTC, long totalCanceledTTC, int idZCaisse) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;
        StringBuilder sb = new StringBuilder(4096);

        String deviceName = "";
        // With LE_SPECIALE the closing line names the device by the part after its last '_',
        // unless the device is "procaisse".
        if(Application.LE_SPECIALE && !Application.DEVICE_NAME.equals("procaisse")) {
            String[] chunks = Application.DEVICE_NAME.split("_");
            deviceName = chunks[chunks.length - 1];
        }

        if(Application.LE_SPECIALE) {
            appendLine(sb, "%s", "Fermeture de la caisse " + deviceName);
        }
        else {
            appendLine(sb, "%s", "Fermeture de la caisse");
        }

        appendLine(sb, "%s", "Numéro de ticket: " + idZCaisse);
        appendLine(sb, "\n%s\n", LINE_OF_DASHES);
        appendLine(sb, "%s", "Ouverte par " + info.get("unlockedBy"));
        appendLine(sb, "%s\n", "le " + info.get("unlockedAt"));
        appendLine(sb, "%s", "Fermée par " + State.currentUserName);
        appendLine(sb, "%s\n", "le " + dateFormatterFull.print(System.currentTimeMillis()));
        appendLine(sb, "%s\n", "CA total: " + info.get("totalTTC"));

        long totalPriceHT = 0;
        for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
            totalPriceHT += Price.getBasePrice(entry.getKey(), entry.getValue());
        }

        // The VAT to pay back is totalTTC minus the summed base amounts; totalTTC comes from the
        // caller, not from totalsByVAT.
        long TVAtoGiveBack = (totalTTC - totalPriceHT);

        appendLine(sb, "%s", "TVA à reverser: " + Price.format(TVAtoGiveBack) + " " + Price.CURRENCY);

        for (Map.Entry<Double, Long> entry : totalsByVAT.entrySet()) {
            double VAT = entry.getKey();
            long totalForVAT = entry.getValue();
            String typeVAT = String.format(Locale.FRANCE, "TVA %s%c: ", Price.formatClean(VAT), '%');
            String totalVAT = Price.formatWithSymbol(totalForVAT - Price.getBasePrice(VAT, totalForVAT));
            appendLine(sb, "%s", typeVAT + totalVAT);
        }


        appendLine(sb, "\n%s\n", "CA par mode de paiement");

        appendLine(sb, "%s", "ESPÈCES: " + info.get("cash"));
        appendLine(sb, "%s", "CB: " + info.get("cb"));
        appendLine(sb, "%s", "TR: " + info.get("tr"));
        appendLine(sb, "%s", "AVOIR: " + info.get("avoir"));
        appendLine(sb, "%s", "CHÈQUES: " + info.get("check"));

        Log.msg("espèce", info.get("cash"));
        Log.msg("totalTTC", totalTTC);

        // total and payment for each user
        sb.append('\n');
        appendLine(sb, "%s\n", "CA par employé");

        // Every info entry whose key starts with '_' is listed with the underscore removed:
        // "_user1" prints "user1: value". The order follows info's own iteration order.
        for (Map.Entry<String, String> entry : info.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("_")) {
                appendLine(sb, "%s", key.substring(1) + ": " + entry.getValue());
            }
        }

        if(ADD_CANCELED_ORDERS_ON_Z_TICKET) {
            appendLine(sb, "\n%s\n", "Annulations: " + info.get("totalCanceledTTC"));
        }
        appendLine(sb, "\n%s\n", "Fond de caisse:" + info.get("pettyCash"));

        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).align(ALIGN_CENTER).cut().build();

        Ticket ticket = new Ticket.Builder().add(contentPart).build();

        printTicket(barIP, ticket, "Fermeture de caisse", "L'impression du ticket de fermeture de caisse a échoué.");
    }

    /**
     * Prints one line per batch: date and quantity on the left, amount on the right.
     */
    public static void printBatches(List<TicketRestoBatch> batches) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;
        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "%s", "Rapport de tickets restaurant");
        appendLine(sb, "\n%s\n", LINE_OF_DASHES);

        for (TicketRestoBatch b : batches) {
            // b.date is treated as seconds; multiplying by 1000L turns it into milliseconds in
            // long arithmetic for the formatter.
            final String row = formatAlignLeftRight(dateFormatter.print(b.date * 1000L) + "        " + b.quantity, Price.formatWithSymbol(b.amount));
            appendLine(sb, "%s", row);
        }

        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).cut().build();
        Ticket ticket = new Ticket.Builder().add(contentPart).build();

        printTicket(barIP, ticket, "Rapport de tickets restaurant", "L'impression du rapport a échoué.");
    }

    /**
     * Prints an order form with the customer's details and optional message, sent as four separate
     * jobs of the same Ticket.
     */
    public static void printOrderForm(String name, String phone, String day, String hour, String price, String deposit, String message) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;
        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "\n%s", formatAlignLeftRight("Nom du client:", name));
        appendLine(sb, "%s", formatAlignLeftRight("Numéro de téléphone:", phone));
        // day and hour are joined by "à" with no spaces, so the caller supplies any spacing.
        appendLine(sb, "%s", formatAlignLeftRight("Date:", day + "à" + hour));
        appendLine(sb, "%s", formatAlignLeftRight("Prix:", price));
        appendLine(sb, "%s", formatAlignLeftRight("Acompte:", deposit));

        if (!message.isEmpty()) {
            sb.append('\n');
            appendLine(sb, "%s", LINE_OF_DASHES);
            String[] lines = message.split("\n");
            for (String line : lines) {
                appendLine(sb, "%s", line);
            }
            appendLine(sb, "%s", LINE_OF_DASHES);
        }

        PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader).align(ALIGN_CENTER).size(1, 2).build();
        PrinterCommand orderReferencePart = new PrinterCommand.Builder(LINE_OF_DASHES + "\nBON DE COMMANDE\n" + LINE_OF_DASHES).align(ALIGN_CENTER).build();
        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).build();
        PrinterCommand extraPart = new PrinterCommand.Builder("\n" + barTicketFooter + "\n\n").align(ALIGN_CENTER).cut().build();

        final Ticket ticket = new Ticket.Builder().add(headerPart).add(orderReferencePart).add(contentPart).add(extraPart).build();

        for (int i = 0; i < 4; ++i) {
            printTicket(barIP, ticket, "Bon de commande", "L'impression du bon de commande a échoué.");
        }
    }

    /**
     * Requests finished orders between timeStart and timeEnd from WebserviceLocal and, in the
     * callback, prints per-category quantity and amount followed by each item's line. Nothing
     * prints until the reply arrives.
     */
    public static void printDailyItems(Context context, long timeStart, long timeEnd) {
        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;

        JSONObject params = new JSONObject();
        try {
            params.put("accept", OrderStatus.COMMANDE_TERMINEE.code);
            params.put("date_from", timeStart);
            params.put("date_to", timeEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebserviceLocal.getAllOrders(context, params.toString(), new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject orders) {
                List<Map.Entry<String, List<Map.Entry<String, long[]>>>> stats = FragmentStats.getStats2(orders);
                StringBuilder sb = new StringBuilder(4096);

                for (Map.Entry<String, List<Map.Entry<String, long[]>>> category : stats) {

                    long totalCatQuantity = 0;
                    long totalCatAmount = 0;
                    // Each stats value holds the quantity at index 0 and the amount at index 1;
                    // the category line shows their sums as "quantity -> amount".
                    for (Map.Entry<String, long[]> item : category.getValue()) {
                        totalCatQuantity += item.getValue()[0];
                        totalCatAmount += item.getValue()[1];
                    }

                    appendLine(sb, "\n%s", LINE_OF_DASHES);
                    appendLine(sb, "%s", formatAlignLeftRight(formatMax(category.getKey()), totalCatQuantity + " -> " + Price.format(totalCatAmount)));
                    appendLine(sb, "%s", LINE_OF_DASHES);

                    for (Map.Entry<String, long[]> item : category.getValue()) {
                        String value = item.getValue()[0] + " -> " + Price.format(item.getValue()[1]);
                        appendLine(sb, "%s", formatAlignLeftRight(formatMax(item.getKey()), value));
                    }
                }

                PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader + "\n\nLE " + PrinterHelper.dateFormatterFull.print(new DateTime()) + "\n").align(ALIGN_CENTER).build();
                PrinterCommand contentPart = new PrinterCommand.Builder(sb.append("\n\n\n\n").toString()).cut().build();

                final Ticket ticket = new Ticket.Builder().add(headerPart).add(contentPart).build();

                printTicket(barIP, ticket, "Ticket x", "L'impression du ticket x a échoué.");
                return true;
            }
        });
    }

    /**
     * Same request as printDailyItems, then prints turnover per hour from the "turnoverByHour"
     * stats; hours without a positive value are left out.
     */
    public static void printTurnoverByHour(Context context, long timeStart, long timeEnd) {
        JSONObject params = new JSONObject();
        try {
            params.put("accept", OrderStatus.COMMANDE_TERMINEE.code);
            params.put("date_from", timeStart);
            params.put("date_to", timeEnd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebserviceLocal.getAllOrders(context, params.toString(), new NetworkHelper.Callback() {
            @Override
            public boolean onSuccess(JSONObject orders) {
                JSONObject result = FragmentStats.getStats(orders);
                StringBuilder sb = new StringBuilder(4096);

                JSONObject turnoverByHour = result.optJSONObject("turnoverByHour");
                if (turnoverByHour != null) {

                    // i runs from 2 to 25, so hours come out 02 to 23 then 00 and 01, a day
                    // starting at 02:00. Keys are two digits. Example: hour 9 with a value prints
                    // "09:00 -> 10:00"; hour 23 gives next key "24", printed as "00".
                    for (int i = 2; i < 26; ++i) {
                        int hour = i < 24 ? i : i - 24;
                        final String key = (hour < 10 ? "0" : "") + hour;
                        final long value = turnoverByHour.optLong(key);
                        if (value > 0) {
                            hour++;
                            final String nextkey = (hour < 10 ? "0" : "") + hour;
                            final String nexthour = nextkey.equals("24") ? "00" : nextkey;
                            appendLine(sb, "%s", formatAlignLeftRight(key + ":00 -> " + nexthour + ":00", Price.format(value)));
                        }
                    }
                }

                PrinterCommand headerPart = new PrinterCommand.Builder(barTicketHeader + "\n\nLE " + PrinterHelper.dateFormatterFull.print(new DateTime()) + "\n\n").align(ALIGN_CENTER).build();
                PrinterCommand contentPart = new PrinterCommand.Builder(sb.append("\n\n\n\n").toString()).cut().build();

                final Ticket ticket = new Ticket.Builder().add(headerPart).add(contentPart).build();

                printTicket(barIP, ticket, "Ticket x", "L'impression du ticket x a échoué.");
                return true;
            }
        });

    }

    /**
     * Prints a large slip for a table's order on the default kitchen printer, with the hours text
     * after "Réclame".
     */
    public static void printReclame(Order order, String hours) {

        TICKET_WIDTH = AVAILABLE_WIDTH = KITCHEN_TICKET_WIDTH;
        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "Réclame %s", hours);
        appendLine(sb, "---------------");
        appendLine(sb, "Table %d", order.table);
        appendLine(sb, "Commande %d\n", order.idLocal);

        PrinterCommand command = new PrinterCommand.Builder(sb.toString()).size(2, 2).cut().build();
        Ticket ticket = new Ticket.Builder().add(command).build();
        printTicket(ItemSimple.DEFAUKT_KITCHEN_IP, ticket, "Ticket réclame", "L'impression du ticket réclame a échoué.");
    }

    /**
     * Prints a shopping list: a double-size header with the day, or the month and year when
     * isMonthly, then one line per item with its quantity on the right; only the monthly list adds
     * the summed quantity.
     */
    public static void printShoppingList(MutableDateTime date, List<ShoppingItem> items, boolean isMonthly) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;
        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "%s", "LISTE DE COURSES");

        if (!isMonthly) {
            appendLine(sb, "%s", "LE " + dateFormatter.print(date));
        } else {
            appendLine(sb, "%s", dateMonthFormatter.print(date));
        }

        PrinterCommand headerPart = new PrinterCommand.Builder(sb.toString()).size(2, 2).build();

        sb.setLength(0);

        appendLine(sb, "%s", LINE_OF_DASHES);

        long total = 0;
        for (ShoppingItem item : items) {
            total += item.quantity;
            appendLine(sb, "%s", formatAlignLeftRight(item.name, String.valueOf(item.quantity)));
        }

        appendLine(sb, "%s\n", LINE_OF_DASHES);
        if (isMonthly) {
            appendLine(sb, "%s\n", formatAlignRight("Total: " + String.valueOf(total)));
        }

        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).cut().build();

        final Ticket ticket = new Ticket.Builder().add(headerPart).add(contentPart).build();

        printTicket(barIP, ticket, "Ticket liste de courses", "L'impression du ticket liste de courses a échoué.");
    }

    /**
     * Same layout as printShoppingList under the title "PREPARATION", with a blank line after the
     * first separator.
     */
    public static void printPreparationList(MutableDateTime date, List<PreparationItem> items, boolean isMonthly) {

        TICKET_WIDTH = CUSTOMER_TICKET_WIDTH;
        AVAILABLE_WIDTH = AVAILABLE_CUSTOMER_WIDTH;
        StringBuilder sb = new StringBuilder(4096);

        appendLine(sb, "%s", "PREPARATION");

        if (!isMonthly) {
            appendLine(sb, "%s", "LE " + dateFormatter.print(date));
        } else {
            appendLine(sb, "%s", dateMonthFormatter.print(date));
        }

        PrinterCommand headerPart = new PrinterCommand.Builder(sb.toString()).size(2, 2).build();

        sb.setLength(0);

        appendLine(sb, "%s\n", LINE_OF_DASHES);

        long total = 0;
        for (PreparationItem item : items) {
            total += item.quantity;
            appendLine(sb, "%s", formatAlignLeftRight(item.name, String.valueOf(item.quantity)));
        }

        appendLine(sb, "%s\n", LINE_OF_DASHES);
        if (isMonthly) {
            appendLine(sb, "%s\n", formatAlignRight("Total: " + String.valueOf(total)));
        }

        PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).cut().build();

        final Ticket ticket = new Ticket.Builder().add(headerPart).add(contentPart).build();

        printTicket(barIP, ticket, "Ticket préparation", "L'impression du ticket preparation a échoué.");
    }

    private static void mergeItemsByDiscardingItemsNext(List<BaseItem> items) { // merges later items with the same guid into the first one
        // Works in place and quadratically: for each ItemSimple, every later ItemSimple with an
        // equal guid has its quantity passed to changeQuantity on the first one and is removed
        // from the list. Other entries stay where they are. Removals happen only after index i, so
        // the outer loop stays valid. The items are the order's own objects, so the first item of
        // each guid is the one changed.
        for (int i = 0; i < items.size(); ++i) {
            BaseItem baseItem1 = items.get(i);
            if (baseItem1 instanceof ItemSimple) {
                ItemSimple itemSimple1 = (ItemSimple) baseItem1;
                String guid1 = itemSimple1.guid;
                int index = i + 1;
                if (index <= items.size()) {
                    ListIterator<BaseItem> it2 = items.listIterator(index);
                    while (it2.hasNext()) {
                        BaseItem baseItem2 = it2.next();
                        if (baseItem2 instanceof ItemSimple) {
                            ItemSimple itemSimple2 = (ItemSimple) baseItem2;
                            if (itemSimple2.guid.equals(guid1)) {
                                itemSimple1.changeQuantity(itemSimple2.quantity);
                                it2.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a kitchen change list for one printer after merging both lists by guid. An earlier
     * item found again prints "+n* name" with detail when its count rose, "-n* name" when it fell,
     * nothing when equal; an earlier item not found prints "-qty* name"; current items left
     * unmatched print "+qty* name" with detail. Example: before A×2, B×1 and now A×3, C×1 give
     * "+1* A", "-1* B" and "+1* C". A null current list turns every earlier item into a removal.
     */
    private static void diff(StringBuilder sb, List<BaseItem> prevItems, List<BaseItem> currItems) {
        mergeItemsByDiscardingItemsNext(prevItems);
        if (currItems != null) {
            mergeItemsByDiscardingItemsNext(currItems);
        }

        for (BaseItem prevItem : prevItems) {
            if (prevItem instanceof ItemSimple) {
                ItemSimple prevItemSimple = (ItemSimple) prevItem;
                boolean existsInNewOrder = false;
                if (currItems != null) {

                    Iterator<BaseItem> it2 = currItems.iterator();
                    while (it2.hasNext()) {
                        BaseItem currItem = it2.next();
                        if (currItem instanceof ItemSimple) {
                            ItemSimple currItemSimple = (ItemSimple) currItem;
                            if (currItemSimple.guid.equals(prevItemSimple.guid)) {
                                int diff = currItemSimple.quantity - prevItemSimple.quantity;
                                if (diff > 0) {
                                    // currqty > prevqty
                                    String itemNameFormatted = formatMax("+" + diff + "* " + currItem.name);
                                    appendLine(sb, "%s", itemNameFormatted);
                                    String itemDetailDescription = getItemDetail(currItemSimple, "  ");
                                    if (!itemDetailDescription.isEmpty()) {
                                        sb.append(itemDetailDescription);
                                    }
                                } else if (diff < 0) {
                                    // currqty < prevqty
                                    String itemNameFormatted = formatMax("-" + (-diff) + "* " + currItem.name);
                                    appendLine(sb, "%s", itemNameFormatted);
                                }

                                existsInNewOrder = true;
                                // Removing the matched item leaves only new items in currItems for
                                // the second loop; this changes the per-printer list from
                                // getItemsByPrinters, not order.items.
                                it2.remove();

                                break; // skip to next element
                            }
                        }
                    }
                }
                if (!existsInNewOrder) {
                    // currqty == 0
                    // prevqty > 0
                    String itemNameFormatted = formatMax("-" + prevItemSimple.quantity + "* " + prevItemSimple.name);
                    appendLine(sb, "%s", itemNameFormatted);
                }
            }
        }

        if (currItems != null) { // new elements
            for (BaseItem currItem : currItems) {
                if (currItem instanceof ItemSimple) {
                    ItemSimple currItemSimple = (ItemSimple) currItem;

                    // currqty > 0
                    // prevqty == 0
                    String itemNameFormatted = formatMax("+" + currItemSimple.quantity + "* " + currItem.name);
                    appendLine(sb, "%s", itemNameFormatted);
                    String itemDetailDescription = getItemDetail(currItemSimple, "  ");
                    if (!itemDetailDescription.isEmpty()) {
                        sb.append(itemDetailDescription);
                    }
                }
            }
        }
    }

    /**
     * Writes the kitchen header into ticket2: date and order type (not with LE_SPECIALE), device
     * suffix, a double-size order number unless that option is set, table, covers and the optional
     * customer name, then a blank line.
     */
    private static void addKitchenHeader(Ticket2 ticket2, int idOrderFromServer, Order order, String identifiant) {
        if(!Application.LE_SPECIALE) {
            ticket2.addNewLine(3, dateFormatterFull.print(new DateTime()), order.type.name);
        }

        // Identifiers other than "procaisse" print their part after the last '_'; "shop_2" prints
        // "2".
        if(!identifiant.equals("procaisse")) {
            String[] chunks = identifiant.split("_");
            Log.msg("device name should be", chunks[chunks.length - 1]);
            ticket2.addNewLine(2, chunks[chunks.length - 1]);
        }

        if(!DONT_PRINT_NUM_ORDER_ON_KICTHEN_TICKETS) {
            ticket2.setTextSize(2, 2);
            if(!Application.LE_SPECIALE) {
                ticket2.addNewLine("Commande " + (idOrderFromServer == -10 ? "DEMO" : idOrderFromServer));
            }
            else {
                char[] digits = String.valueOf(idOrderFromServer).toCharArray();
                digits[0] += 16;
                ticket2.addNewLine(1, "N° " + digits[0] + digits[2] + digits[3]);
            }
            ticket2.setTextSize(1, 1);
        }

        if(order.table != -1) {
            ticket2.addNewLine("Table " + order.table);
        }
        // order.cutlery wins when set; otherwise orderCutlery is printed unless it is the "-99"
        // marker, and it must then parse as an integer for the plural check.
        if (order.cutlery != -1) {
            ticket2.addNewLine(order.cutlery + " couvert" + (order.cutlery > 1 ? "s" : ""));
        } else if (!order.orderCutlery.equals("-99")) {
            ticket2.addNewLine(order.orderCutlery + " couvert" + (Integer.parseInt(order.orderCutlery) > 1 ? "s" : ""));
        }

        if(PRINT_CUSTOMER_NAME_ON_KITCHEN) {
            if (order.customerName != null && !order.customerName.isEmpty() && !order.customerName.equalsIgnoreCase("Client inconnu")) {
                ticket2.addNewLine("Nom du client: " + order.customerName);
            }
        }
        ticket2.blankLine(1);
    }

    /**
     * StringBuilder version used by the change tickets from diff, with padded lines: the order
     * number and type on one line, or the table and type when the number is turned off.
     */
    private static void addKitchenHeader(StringBuilder sb, int idOrderFromServer, Order order, String identifiant) {
        if(!Application.LE_SPECIALE) {
            appendLine(sb, "%s", dateFormatterFull.print(new DateTime()));
        }

        if(!identifiant.equals("procaisse")) {
            String[] chunks = identifiant.split("_");
            Log.msg("device name should be", chunks[chunks.length - 1]);
            appendLine(sb, formatAlignRight(chunks[chunks.length - 1]));
        }

        if(!DONT_PRINT_NUM_ORDER_ON_KICTHEN_TICKETS) {
            appendLine(sb, "%s", formatAlignLeftRight("Commande " + (idOrderFromServer == -10 ? "DEMO" : idOrderFromServer), order.type.name));
            if(order.table != -1) {
                appendLine(sb, "%s", "Table " + order.table);
            }
        }
        else {
            if(order.table != -1) {
                appendLine(sb, "%s", formatAlignLeftRight("Table " + order.table, order.type.name));
            }
            else {
                appendLine(sb, "%s", formatAlignRight(order.type.name));
            }

        }

        // The covers line carries its own blank line; without covers a plain newline keeps the
        // spacing the same.
        if (order.cutlery != -1) {
            appendLine(sb, "%s\n", order.cutlery + " couvert" + (order.cutlery > 1 ? "s" : ""));
        } else if (!order.orderCutlery.equals("-99")) {
            appendLine(sb, "%s\n", order.orderCutlery + " couvert" + (Integer.parseInt(order.orderCutlery) > 1 ? "s" : ""));
        }
        else {
            sb.append('\n');
        }

        if(PRINT_CUSTOMER_NAME_ON_KITCHEN) {
            if (order.customerName != null && !order.customerName.isEmpty() && !order.customerName.equals("Client inconnu")) {
                appendLine(sb, "%s", "Nom du client: " + order.customerName);
            }
        }
    }

    /**
     * Adds the optional total and, outside LE_SPECIALE, four newlines of feed before the cut.
     */
    private static void addKitchenFooter(StringBuilder sb, Order order) {
        sb.append('\n');

        if(ADD_TOTAL_ON_KICTHEN_TICKETS) {
            sb.append("\nTOTAL: ").append(Price.formatWithSymbol2(order.totalPrice)).append('\n');
        }
        if(!Application.LE_SPECIALE) {
            for (int i = 0; i < 4; ++i) {
                sb.append('\n');
            }
        }
    }

    /**
     * Prints change tickets for a modified order. Items before and after are grouped by printer;
     * every printer that had items before gets a "MODIFICATION COMMANDE" ticket with the diff,
     * even when no line changed, and a printer that only has items now gets the new items as
     * "+qty* name" lines without detail. Each job repeats the banner and body numPrints times, or
     * once for -1.
     */
    private static void diff(int idOrderFromServer, Order order, int numPrints, String identifiant) {
        Map<String, List<BaseItem>> prevItemsByPrinters = getItemsByPrinters(order.previousItems);
        Map<String, List<BaseItem>> currItemsByPrinters = getItemsByPrinters(order.items);

        if (numPrints == -1) {
            numPrints = 1;
        }
        
        for (Map.Entry<String, List<BaseItem>> entry : prevItemsByPrinters.entrySet()) {
            String printerIP = entry.getKey();

            List<BaseItem> prevItemsForPrinter = entry.getValue();
            // null when this printer has no current items; diff then lists every earlier item as
            // removed.
            List<BaseItem> currItemsForPrinter = currItemsByPrinters.get(printerIP);

            StringBuilder sb = new StringBuilder(4096);
            addKitchenHeader(sb, idOrderFromServer, order, identifiant);

            diff(sb, prevItemsForPrinter, currItemsForPrinter);

            addKitchenFooter(sb, order);

            String strMod = formatCenterWithDashes("MODIFICATION COMMANDE") + "\n\n";
            PrinterCommand modPart = new PrinterCommand.Builder(strMod).size(1, 2).build();
            PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).size(BOLDER_KITCHEN_TICKET ? 2 : 1, 2).cut().build();

            Ticket.Builder ticketBuilder = new Ticket.Builder();

            for (int i = 0; i < numPrints; ++i) {
                ticketBuilder.add(modPart).add(contentPart);
            }

            printTicket(printerIP, ticketBuilder.build(), "Commande n°" + String.valueOf(idOrderFromServer), "L'impression du ticket cuisine a échoué.");
        }

        // new element that need to be added
        for (Map.Entry<String, List<BaseItem>> entry : currItemsByPrinters.entrySet()) {
            String printerIP = entry.getKey();
            // Printers present in both maps were handled by the first loop; only printers new to
            // the order print here.
            if (!prevItemsByPrinters.containsKey(printerIP)) {
                StringBuilder sb = new StringBuilder();

                addKitchenHeader(sb, idOrderFromServer, order, identifiant);

                for (BaseItem baseItem : entry.getValue()) {
                    if (baseItem instanceof ItemSimple) {
                        ItemSimple itemSimple = (ItemSimple) baseItem;
                        // currqty > 0
                        // prevqty == 0
                        String itemNameFormatted = formatMax("+" + itemSimple.quantity + "* " + baseItem.name);
                        appendLine(sb, "%s", itemNameFormatted);
                    }
                }

                addKitchenFooter(sb, order);

                String strMod = formatCenterWithDashes("MODIFICATION COMMANDE") + "\n\n";
                PrinterCommand modPart = new PrinterCommand.Builder(strMod).size(1, 2).build();
                PrinterCommand contentPart = new PrinterCommand.Builder(sb.toString()).size(BOLDER_KITCHEN_TICKET ? 2 : 1, 2).cut().build();

                Ticket.Builder ticketBuilder = new Ticket.Builder();

                for (int i = 0; i < numPrints; ++i) {
                    ticketBuilder.add(modPart).add(contentPart);
                }

                printTicket(printerIP, ticketBuilder.build(), "Commande n°" + String.valueOf(idOrderFromServer), "L'impression du ticket cuisine a échoué.");
            }
        }
    }

    /**
     * Groups items per printer into parts. An ItemCut opens a new empty part on every printer seen
     * so far whose last part has items; a printer first seen after a cut starts with one part.
     * Items go to their printerIP, or the default kitchen printer when it is null, and ItemNext
     * always goes there; other entries are ignored. Example: A(p1), cut, B(p1), C(p2) give p1:
     * [[A], [B]] and p2: [[C]].
     */
    private static Map<String, List<List<BaseItem>>> getItemsByPrintersAndParts(List<BaseItem> items) {
        Map<String, List<List<BaseItem>>> parts = new HashMap<>();
        for (BaseItem baseItem : items) {
            if (baseItem instanceof ItemCut) {
                for (List<List<BaseItem>> part : parts.values()) {
                    // Only a non-empty last part gets a successor, so several cuts in a row never
                    // put empty parts between items.
                    List<BaseItem> v = part.get(part.size() - 1);
                    if (!v.isEmpty()) {
                        part.add(new ArrayList<BaseItem>());
                    }
                }
            } else if (baseItem instanceof ItemSimple || baseItem instanceof ItemNext) {
                final String printerIP;
                if (baseItem instanceof ItemSimple) {
                    printerIP = ((ItemSimple) baseItem).printerIP;
                } else {
                    printerIP = ItemSimple.DEFAUKT_KITCHEN_IP;
                }
                final String printerIP2 = printerIP == null ? ItemSimple.DEFAUKT_KITCHEN_IP : printerIP;

                // items for 10.0.0.103 are also printed on the default kitchen printer
                if(Application.LE_SPECIALE && printerIP2.equals("10.0.0.103")) {
                    // This adds the item to the default kitchen printer's current part, and with
                    // no continue the code below also adds it to its own printer's part, so it
                    // prints on both.
                    if (parts.containsKey(ItemSimple.DEFAUKT_KITCHEN_IP)) {
                        List<List<BaseItem>> part = parts.get(ItemSimple.DEFAUKT_KITCHEN_IP);

                        List<BaseItem> v = part.get(part.size() - 1);

                        v.add(baseItem);
                    } else {
                        List<BaseItem> v = new ArrayList<>();
                        v.add(baseItem);

                        List<List<BaseItem>> v2 = new ArrayList<>();
                        v2.add(v);

                        parts.put(ItemSimple.DEFAUKT_KITCHEN_IP, v2);
                    }
                }

                // items for 9.9.9.9 are printed on 192.168.0.202 and on the default kitchen printer
                if(printerIP2.equals("9.9.9.9")) {
                    if (parts.containsKey("192.168.0.202")) {
                        List<List<BaseItem>> part = parts.get("192.168.0.202");

                        List<BaseItem> v = part.get(part.size() - 1);

                        v.add(baseItem);
                    } else {
                        List<BaseItem> v = new ArrayList<>();
                        v.add(baseItem);

                        List<List<BaseItem>> v2 = new ArrayList<>();
                        v2.add(v);

                        parts.put("192.168.0.202", v2);
                    }

                    // The default kitchen copy; the continue below keeps the item out of its own
                    // printer's key.
                    if (parts.containsKey(ItemSimple.DEFAUKT_KITCHEN_IP)) {
                        List<List<BaseItem>> part = parts.get(ItemSimple.DEFAUKT_KITCHEN_IP);

                        List<BaseItem> v = part.get(part.size() - 1);

                        v.add(baseItem);
                    } else {
                        List<BaseItem> v = new ArrayList<>();
                        v.add(baseItem);

                        List<List<BaseItem>> v2 = new ArrayList<>();
                        v2.add(v);

                        parts.put(ItemSimple.DEFAUKT_KITCHEN_IP, v2);
                    }
                    continue;
                }

                // Normal case: append to the printer's current (last) part, or create the printer
                // with one part.
                if (parts.containsKey(printerIP2)) {
                    List<List<BaseItem>> part = parts.get(printerIP2);

                    List<BaseItem> v = part.get(part.size() - 1);

                    v.add(baseItem);
                } else {
                    List<BaseItem> v = new ArrayList<>();
                    v.add(baseItem);

                    List<List<BaseItem>> v2 = new ArrayList<>();
                    v2.add(v);

                    parts.put(printerIP2, v2);
                }
            }
        }

        return parts;
    }

    /**
     * Groups items by printer without part splitting and without the special address routing of
     * getItemsByPrintersAndParts. An item with a null printerIP goes to the default kitchen
     * printer, as there.
     */
    private static Map<String, List<BaseItem>> getItemsByPrinters(List<BaseItem> items) {
        // Lists keep the order of items; the lists are new, but the entries are the order's own
        // objects, which diff later merges and removes from.
        Map<String, List<BaseItem>> parts = new HashMap<>();
        for (BaseItem baseItem : items) {
            if (baseItem instanceof ItemSimple || baseItem instanceof ItemNext) {
                final String printerIP;
                if (baseItem instanceof ItemSimple) {
                    printerIP = ((ItemSimple) baseItem).printerIP == null ? ItemSimple.DEFAUKT_KITCHEN_IP : ((ItemSimple) baseItem).printerIP;
                } else {
                    printerIP = ItemSimple.DEFAUKT_KITCHEN_IP;
                }
                if (parts.containsKey(printerIP)) {
                    List<BaseItem> v = parts.get(printerIP);

                    v.add(baseItem);
                } else {
                    List<BaseItem> v = new ArrayList<>();
                    v.add(baseItem);

                    parts.put(printerIP, v);
                }
            }
        }

        return parts;
    }

    /**
     * Device names and connexion types read in init; a "USB" connexion swaps the matching device
     * name into barIP or into the default kitchen printer.
     */
    public static String barUsbDevice, defaultKitchenUsbDevice, defaultKitchenConnexion, barConnexion;

}
