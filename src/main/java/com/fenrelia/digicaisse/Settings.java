/*
 * Declares application-wide preferences for AndroidAnnotations. It generates an accessor backed by
 * the app's default SharedPreferences. Each method name is a key, and its Default annotation gives
 * the value returned while that key is unset. Renaming a method changes its key, so a value stored
 * under the old name is no longer read. Changing a return type makes SharedPreferences throw
 * ClassCastException when it reads a value stored with the old type.
 */
package com.fenrelia.digicaisse;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultFloat;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultRes;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * APPLICATION_DEFAULT shares its file with all other users of the default preferences. A key here
 * must not collide with the same key written elsewhere as a different type.
 */
@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface Settings {

    @DefaultBoolean(false)
    boolean syncStats();

    @DefaultBoolean(false)
    boolean syncClients();

    @DefaultString("")
    String smsToken();

    /**
     * Kept as text, so the default arrives as the string "0.00", and any numeric use needs
     * parsing.
     */
    @DefaultString("0.00")
    String decimal();

    @DefaultBoolean(false)
    boolean remoteDeliveryClient();

    @DefaultString("")
    String remoteDeliveryServerIP();

    @DefaultBoolean(true)
    boolean menusBefore();

    @DefaultBoolean(false)
    boolean tablesManager();

    @DefaultBoolean(false)
    boolean modulePreparationList();

    @DefaultBoolean(false)
    boolean moduleShoppingList();

    @DefaultString("")
    String avoirTicketFooter();

    @DefaultBoolean(false)
    boolean printCustomerTicketWhenPendingOrder();

    @DefaultBoolean(false)
    boolean hideSeparerPromotion();

    @DefaultBoolean(false)
    boolean fastCashIn();

    @DefaultBoolean(false)
    boolean dontPrintNumOrderOnKitchenTickets();

    @DefaultBoolean(false)
    boolean hideInitials();

    @DefaultBoolean(false)
    boolean remoteDeliveryServer();

    @DefaultBoolean(false)
    boolean fastAddMode();

    @DefaultBoolean(false)
    boolean tablettoServer();

    @DefaultBoolean(false)
    boolean usePLayServicesGMap();

    @DefaultBoolean(false)
    boolean tablettoClient();

    @DefaultString("")
    String tablettoServerIP();

    @DefaultBoolean(false)
    boolean tablettoRealm();

    @DefaultBoolean(false)
    boolean synchronizedDB();

    @DefaultString("")
    String realmServerIP();

    @DefaultString("")
    String realmDB();

    @DefaultBoolean(false)
    boolean customOnlineOrders();

    @DefaultBoolean(false)
    boolean printPaymentsOnCustomerTicket();

    @DefaultString("")
    String customOnlineOrdersURL();

    @DefaultBoolean(true)
    boolean multiplePayinEnabled();

    @DefaultBoolean(false)
    boolean barcodeScannerAttached();

    @DefaultBoolean(false)
    boolean displayBonDeCommande();

    @DefaultBoolean(false)
    boolean miniPC();

    /**
     * The default is 0, so a stored 0 cannot be told apart from a key that was never written.
     */
    @DefaultLong(0)
    long lastLaunchedTime();

    @DefaultString("procaisse")
    String deviceName();

    @DefaultBoolean(true)
    boolean fastOrder();

    @DefaultString("")
    String loginPassword();

    @DefaultString("ttymxc3")
    String vfdPort();

    @DefaultBoolean(false)
    boolean hasVFD();

    @DefaultLong(0)
    long pettyCash();

    @DefaultString("Bienvenue")
    String vfdMessage();

    @DefaultBoolean(false)
    boolean addCanceledOrdersOnZTicket();

    /**
     * The default is 1, not 0.
     */
    @DefaultInt(1)
    int zCaisseNumber();

    @DefaultBoolean(false)
    boolean alternateShoppingCart();

    @DefaultBoolean(false)
    boolean weightInKilos();

    @DefaultString("")
    String alloRestoLogin();

    @DefaultString("")
    String alloRestoPassword();

    @DefaultString("")
    String alloRestoLogin2();

    @DefaultString("")
    String alloRestoPassword2();

    @DefaultString("")
    String alloRestoLogin3();

    @DefaultString("")
    String alloRestoPassword3();

    @DefaultString("")
    String chronoRestoLogin();

    @DefaultString("")
    String chronoRestoPassword();

    @DefaultString("")
    String chronoRestoLogin2();

    @DefaultString("")
    String chronoRestoPassword2();

    @DefaultString("")
    String chronoRestoLogin3();

    @DefaultString("")
    String chronoRestoPassword3();

    @DefaultString("192.168.2.4")
    String localIP();

    @DefaultBoolean(false)
    boolean btnAttenteEnAvance();

    @DefaultBoolean(true)
    boolean flashOnNewOnlineOrder();

    @DefaultBoolean(true)
    boolean playSoundOnNewOnlineOrder();

    @DefaultBoolean(false)
    boolean printAllIngredients();

    /**
     * Stored as a float. 5.5 is exact in binary, but values such as 19.6 are only approximated.
     */
    @DefaultFloat(5.5f)
    float defaultTax();

    /**
     * The connection kind is stored as text, so any comparison must match the exact string,
     * including the accented letter. barConnexion has the same default.
     */
    @DefaultString("Réseau")
    String defaultKitchenConnexion();

    @DefaultString("")
    String defaultKitchenIP();

    @DefaultBoolean(false)
    boolean printCustomerNameOnKitchen();

    @DefaultBoolean(false)
    boolean printKitchenTicketAlsoInDelivery();

    @DefaultBoolean(false)
    boolean printAlloRestoAlsoInKitchen();

    @DefaultBoolean(false)
    boolean printTableOnCustomerTicket();

    @DefaultString("")
    String defaultKitchenUsbDevice();

    @DefaultFloat(10f)
    float minFidelity();

    @DefaultString("")
    String login();

    @DefaultBoolean(true)
    boolean bakeryMode();

    @DefaultBoolean(true)
    boolean firstSyncForMarseille();

    @DefaultLong(0)
    long unlockedAt();

    @DefaultString("")
    String unlockedBy();

    /**
     * The default is not a literal. It is read from the app's string resource with this id each
     * time the key is unset.
     */
    @DefaultRes(2131296362)
    String host();

    /**
     * The default is -1 rather than 0.
     */
    @DefaultInt(-1)
    int appId();

    @DefaultBoolean(true)
    boolean isLocked();

    @DefaultString("")
    String barTicketHeader();

    @DefaultString("Merci et à bientôt")
    String barTicketFooter();

    @DefaultInt(0)
    int previousDeliveryTime();

    @DefaultInt(0)
    int previousCookingTime();

    /**
     * Baud rate defaults are plain ints, 9600 for both the bar and kitchen printers.
     */
    @DefaultInt(9600)
    int barPrinterBaudrate();

    @DefaultInt(9600)
    int kitchenPrinterBaudrate();

    /**
     * The default -2147483648 is Integer.MIN_VALUE, the smallest int.
     */
    @DefaultInt(-2147483648)
    int stocksAmountAlert();

    @DefaultBoolean(false)
    boolean moduleFidelity();

    @DefaultBoolean(false)
    boolean moduleCredit();

    @DefaultBoolean(false)
    boolean moduleStocks();

    /**
     * Both fidelity amounts are longs that default to 0.
     */
    @DefaultLong(0)
    long fidelityMinAmount();

    @DefaultLong(0)
    long fidelityAmountOffered();

    @DefaultInt(2)
    int defaultOrderType();

    @DefaultBoolean(false)
    boolean invertBackspace();

    @DefaultInt(1)
    int numKitchenTickets();

    @DefaultInt(1)
    int numBarTickets();

    @DefaultBoolean(false)
    boolean displayItemsImages();

    @DefaultBoolean(false)
    boolean displayCategoriesImages();

    @DefaultBoolean(true)
    boolean displaySummary();

    @DefaultBoolean(true)
    boolean displaySearch();

    @DefaultBoolean(false)
    boolean bolderKitchenTicket();

    /**
     * A plain int with a default of 40; no range is enforced here.
     */
    @DefaultInt(40)
    int skipthelinePercent();

    @DefaultBoolean(false)
    boolean cashDrawerOnOxhoo();

    @DefaultInt(0)
    int connexionType();

    @DefaultInt(0)
    int fidelityWhenToAdd();

    @DefaultInt(0)
    int fidelityWhenToApply();

    @DefaultBoolean(false)
    boolean screenRatio4by3();

    @DefaultInt(8)
    int minTicketLines();

    /**
     * The printer type is text, with "ESC/POS" as the default.
     */
    @DefaultString("ESC/POS")
    String printerType();

    @DefaultBoolean(false)
    boolean screenRatio3by2();

    @DefaultBoolean(false)
    boolean hideEnAttenteEncaisser();

    @DefaultString("€")
    String currency();

    /**
     * The customer and kitchen ticket widths both default to 41.
     */
    @DefaultInt(41)
    int customerTicketWidth();

    @DefaultInt(41)
    int kitchenTicketWidth();

    @DefaultInt(2)
    int numRowCategories();

    @DefaultBoolean(true)
    boolean showTabBar();

    /**
     * A numeric choice kept as the string "0", not as an int.
     */
    @DefaultString("0")
    String sortType();

    @DefaultBoolean(false)
    boolean lookupClientByNameInDelivery();

    @DefaultBoolean(true)
    boolean printLogo();

    @DefaultBoolean(true)
    boolean hasCustomerPrinter();

    @DefaultBoolean(true)
    boolean hasKitchenPrinter();

    @DefaultBoolean(true)
    boolean addColor();

    @DefaultString("Réseau")
    String barConnexion();

    @DefaultBoolean(false)
    boolean useLocalWebservice();

    @DefaultString("")
    String barIP();

    @DefaultString("")
    String barUsbDevice();

    @DefaultBoolean(true)
    boolean hasCashDrawer();

    @DefaultBoolean(false)
    boolean useOnlineIPs();

    @DefaultBoolean(false)
    boolean addDescriptionOnKitchenTickets();

    @DefaultBoolean(false)
    boolean addTotalOnKitchenTickets();

    @DefaultBoolean(false)
    boolean singleOrderType();

    @DefaultBoolean(false)
    boolean displayDeliveryOrders();

    @DefaultBoolean(false)
    boolean displayDeliveryOrdersServices();

    @DefaultBoolean(false)
    boolean displayOnlineOrders();

    @DefaultBoolean(false)
    boolean displayTR();

    @DefaultBoolean(false)
    boolean displayChronoResto();

    @DefaultBoolean(false)
    boolean displayAlloResto();

    /**
     * dayEndsAt is a long and lockTime an int, with the same default of 120000. lockTime cannot
     * hold anything above 2147483647.
     */
    @DefaultLong(120000)
    long dayEndsAt();

    @DefaultInt(120000)
    int lockTime();

    @DefaultBoolean(false)
    boolean noOnTheSpot();

    @DefaultBoolean(false)
    boolean displayCashKeypad();

    @DefaultBoolean(false)
    boolean displayOrderForm();

    @DefaultBoolean(false)
    boolean printDeliveryTicketAlsoInKitchen();

    /**
     * Like most flags here, it defaults to false until something writes it.
     */
    @DefaultBoolean(false)
    boolean printGiveBack();
}
