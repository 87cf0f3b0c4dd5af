/*
 * Exposes the app's persisted settings as typed accessors over Android's default
 * SharedPreferences. The outer class is the read side: each accessor passes a key string and a
 * default to the helper base class. It returns a field object whose get() yields the stored value,
 * or that default when the key is absent. edit() opens the write side, SettingsEditor_, whose
 * accessors return editor fields whose put calls chain back to the editor; the batch is written
 * when that editor's apply() runs. Both classes spell out the same key strings, so a key's name
 * and stored type must agree on both sides.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.FloatPrefEditorField;
import org.androidannotations.api.sharedpreferences.FloatPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Every read accessor pairs one key string, one stored type and one default. The key string is the
 * only link to saved data: renaming a method changes nothing on disk, but editing the string
 * orphans whatever was stored under the old key.
 */
public final class Settings_
  extends SharedPreferencesHelper
{
  /**
   * Held only for host(), which resolves its default from string resources at read time; no other
   * accessor touches it.
   */
  private Context context_;

  public Settings_(Context context)
  {
    // getDefaultSharedPreferences opens the package-wide default store, which Android preference
    // screens also write to by default. A preference screen whose key matches one of the strings
    // below therefore reads and edits the very same value.
    super(PreferenceManager.getDefaultSharedPreferences(context));
    // Assigned after the super call because Java requires that call to come first; the same
    // context backs both the preferences store and host()'s resource lookup.
    context_ = context;
  }

  /**
   * Each call wraps the same preferences in a new SettingsEditor_, and nothing is persisted until
   * that editor's apply() runs. For example,
   * edit().numBarTickets().put(2).printLogo().put(false).apply() stores both values in one batch,
   * after which numBarTickets().get() returns 2 and printLogo().get() returns false. Chaining puts
   * without apply saves nothing.
   */
  public SettingsEditor_ edit() {
    return new SettingsEditor_(getSharedPreferences());
  }

  public StringPrefField host()
  {
    // The default comes from a string resource looked up on every call, not from a literal, so it
    // follows the resources active at that moment. The resource is used only while "host" is
    // absent; a stored value, even an empty string, is returned as it is.
    return stringField("host", context_.getResources().getString(R.string.host));
  }

  public IntPrefField appId()
  {
    // Until an int is stored under "appId", get() yields -1, which no non-negative stored id can
    // be confused with.
    return intField("appId", -1);
  }

  public BooleanPrefField useLocalWebservice()
  {
    // Like every boolean key here, it reads as its literal default until a value is written, so a
    // fresh install runs with this switched off.
    return booleanField("useLocalWebservice", false);
  }

  public StringPrefField localIP()
  {
    // The literal default is returned only while the key is absent; writing an empty string stores
    // "" and does not bring the default back, whereas removing the key does.
    return stringField("localIP", "192.168.2.4");
  }

  public IntPrefField connexionType()
  {
    // Kept as an int, unlike the text-valued connexion keys further down, so it must be read and
    // written through int fields only.
    return intField("connexionType", 0);
  }

  public BooleanPrefField printAlloRestoAlsoInKitchen()
  {
    return booleanField("printAlloRestoAlsoInKitchen", false);
  }

  public BooleanPrefField printCustomerNameOnKitchen()
  {
    return booleanField("printCustomerNameOnKitchen", false);
  }

  public IntPrefField stocksAmountAlert()
  {
    // The default equals Integer.MIN_VALUE, the smallest int. While the key is unset, a test such
    // as stock <= stocksAmountAlert().get() is false for every int stock except MIN_VALUE itself.
    return intField("stocksAmountAlert", -2147483648);
  }

  public StringPrefField login()
  {
    // Absent keys read as "" rather than null, so callers test isEmpty() to detect an unset login.
    return stringField("login", "");
  }

  public StringPrefField loginPassword()
  {
    // Stored as plain text under its own key, independent of "login"; writing one leaves the other
    // unchanged.
    return stringField("loginPassword", "");
  }

  public StringPrefField currency()
  {
    // The default is a literal symbol string, returned as text, so callers concatenate it rather
    // than parse it.
    return stringField("currency", "€");
  }

  public StringPrefField decimal()
  {
    // Held as a String, not a number: the default "0.00" is text, and any numeric use must parse
    // it first.
    return stringField("decimal", "0.00");
  }

  public StringPrefField deviceName()
  {
    return stringField("deviceName", "procaisse");
  }

  public BooleanPrefField multiplePayinEnabled()
  {
    // Defaults to true, so this option is on from a fresh install until false is explicitly
    // written.
    return booleanField("multiplePayinEnabled", true);
  }

  public BooleanPrefField displayCategoriesImages()
  {
    return booleanField("displayCategoriesImages", false);
  }

  public BooleanPrefField displayItemsImages()
  {
    return booleanField("displayItemsImages", false);
  }

  public BooleanPrefField hasCashDrawer()
  {
    // Another true default; removing the key through the editor turns it back on, because the next
    // read falls back to true.
    return booleanField("hasCashDrawer", true);
  }

  public LongPrefField dayEndsAt()
  {
    // Stored as a long. Writing the same key through an int field would make
    // SharedPreferences.getLong throw ClassCastException on the next read, which is why the
    // editor's dayEndsAt() is a long field too.
    return longField("dayEndsAt", 120000L);
  }

  public BooleanPrefField showTabBar()
  {
    return booleanField("showTabBar", true);
  }

  public StringPrefField barConnexion()
  {
    // Free text with a non-empty default. defaultKitchenConnexion uses the same literal, so on a
    // fresh install both keys compare equal until one is changed.
    return stringField("barConnexion", "Réseau");
  }

  public StringPrefField barUsbDevice()
  {
    // Empty by default; code reading it must handle "" as the unset case, since a null is never
    // returned for an absent key.
    return stringField("barUsbDevice", "");
  }

  public StringPrefField barIP()
  {
    return stringField("barIP", "");
  }

  public IntPrefField minTicketLines()
  {
    // An int default of 8, used whenever the key has never been written.
    return intField("minTicketLines", 8);
  }

  public IntPrefField numBarTickets()
  {
    // Defaults to 1 and has no lower or upper bound here; any int written through the editor,
    // including 0 or a negative, is returned unchanged.
    return intField("numBarTickets", 1);
  }

  public BooleanPrefField printLogo()
  {
    return booleanField("printLogo", true);
  }

  public IntPrefField customerTicketWidth()
  {
    // Both ticket widths default to 41 but live under separate keys, so changing one leaves the
    // other at 41 until it is written.
    return intField("customerTicketWidth", 41);
  }

  public IntPrefField kitchenTicketWidth()
  {
    return intField("kitchenTicketWidth", 41);
  }

  public StringPrefField defaultKitchenConnexion()
  {
    // Same default text as barConnexion, but a separate key.
    return stringField("defaultKitchenConnexion", "Réseau");
  }

  public StringPrefField defaultKitchenUsbDevice()
  {
    return stringField("defaultKitchenUsbDevice", "");
  }

  public StringPrefField defaultKitchenIP()
  {
    // Like barIP, an empty default means "nothing configured" for any caller that checks
    // isEmpty().
    return stringField("defaultKitchenIP", "");
  }

  public IntPrefField numKitchenTickets()
  {
    // Defaults to 1 independently of numBarTickets; the two counts are never linked here.
    return intField("numKitchenTickets", 1);
  }

  public BooleanPrefField useOnlineIPs()
  {
    return booleanField("useOnlineIPs", false);
  }

  public BooleanPrefField bolderKitchenTicket()
  {
    return booleanField("bolderKitchenTicket", false);
  }

  public StringPrefField barTicketHeader()
  {
    return stringField("barTicketHeader", "");
  }

  public StringPrefField barTicketFooter()
  {
    // The only ticket text field with a non-empty default; barTicketHeader and avoirTicketFooter
    // start out as "".
    return stringField("barTicketFooter", "Merci et à bientôt");
  }

  public StringPrefField avoirTicketFooter()
  {
    return stringField("avoirTicketFooter", "");
  }

  public StringPrefField alloRestoLogin()
  {
    // The first credential pair has no numeric suffix, while the second and third append 2 and 3.
    // A loop over indices 1 to 3 must therefore special-case the first key name.
    return stringField("alloRestoLogin", "");
  }

  public StringPrefField alloRestoPassword()
  {
    return stringField("alloRestoPassword", "");
  }

  public StringPrefField alloRestoLogin2()
  {
    // Second pair: keys end in "2"; reading them never falls back to the unsuffixed pair, each has
    // its own "" default.
    return stringField("alloRestoLogin2", "");
  }

  public StringPrefField alloRestoPassword2()
  {
    return stringField("alloRestoPassword2", "");
  }

  public StringPrefField alloRestoLogin3()
  {
    // Third pair, suffix "3"; there is no fourth pair here, so a larger index has no key to map
    // to.
    return stringField("alloRestoLogin3", "");
  }

  public StringPrefField alloRestoPassword3()
  {
    return stringField("alloRestoPassword3", "");
  }

  public IntPrefField previousDeliveryTime()
  {
    // Both previous times are ints defaulting to 0, so a caller cannot tell "never stored" from an
    // explicit 0 through get().
    return intField("previousDeliveryTime", 0);
  }

  public IntPrefField previousCookingTime()
  {
    return intField("previousCookingTime", 0);
  }

  public BooleanPrefField displayAlloResto()
  {
    return booleanField("displayAlloResto", false);
  }

  public BooleanPrefField displayOnlineOrders()
  {
    return booleanField("displayOnlineOrders", false);
  }

  public BooleanPrefField displayDeliveryOrders()
  {
    return booleanField("displayDeliveryOrders", false);
  }

  public BooleanPrefField displayDeliveryOrdersServices()
  {
    return booleanField("displayDeliveryOrdersServices", false);
  }

  public BooleanPrefField displayTR()
  {
    return booleanField("displayTR", false);
  }

  public StringPrefField printerType()
  {
    // Kept as a text value; callers that branch on it compare strings, so a stored value must
    // match exactly, including case, to equal the default.
    return stringField("printerType", "ESC/POS");
  }

  public BooleanPrefField bakeryMode()
  {
    // Defaults to true, unlike most mode switches in this class, which default to false.
    return booleanField("bakeryMode", true);
  }

  public BooleanPrefField fastCashIn()
  {
    return booleanField("fastCashIn", false);
  }

  public BooleanPrefField displayCashKeypad()
  {
    return booleanField("displayCashKeypad", false);
  }

  public BooleanPrefField displaySearch()
  {
    return booleanField("displaySearch", true);
  }

  public BooleanPrefField singleOrderType()
  {
    return booleanField("singleOrderType", false);
  }

  public BooleanPrefField isLocked()
  {
    // Defaults to true, so a fresh install reads as locked. unlockedBy and unlockedAt are separate
    // keys, and nothing here clears them when this flag is written back to true.
    return booleanField("isLocked", true);
  }

  public StringPrefField unlockedBy()
  {
    // Reads "" until written; it is independent of isLocked, so a caller wanting a consistent pair
    // must write both in the same editor batch before apply().
    return stringField("unlockedBy", "");
  }

  public LongPrefField unlockedAt()
  {
    // A long defaulting to 0, so an unset value is the smallest non-negative long and compares
    // below any positive timestamp-like value a caller might store.
    return longField("unlockedAt", 0L);
  }

  public LongPrefField pettyCash()
  {
    // Stored as a long, so it can only hold whole units; fractional amounts must be scaled before
    // being written.
    return longField("pettyCash", 0L);
  }

  public StringPrefField vfdMessage()
  {
    return stringField("vfdMessage", "Bienvenue");
  }

  /**
   * A float key: with nothing stored, get() returns 10.0F; after
   * edit().minFidelity().put(12.5F).apply() it returns 12.5F. It must be read and written only
   * through float fields.
   */
  public FloatPrefField minFidelity()
  {
    return floatField("minFidelity", 10.0F);
  }

  public StringPrefField sortType()
  {
    // Holds a number as text: the default is the string "0", and reading the key with an int
    // getter would throw ClassCastException, so callers parse the string.
    return stringField("sortType", "0");
  }

  public BooleanPrefField btnAttenteEnAvance()
  {
    return booleanField("btnAttenteEnAvance", false);
  }

  public IntPrefField lockTime()
  {
    // Int key whose default has the same digits as dayEndsAt's long default; the two differ in
    // type, so neither can be read through the other's field type.
    return intField("lockTime", 120000);
  }

  public BooleanPrefField invertBackspace()
  {
    return booleanField("invertBackspace", false);
  }

  public StringPrefField smsToken()
  {
    // Empty until written; an empty value is indistinguishable from "never set" through get().
    return stringField("smsToken", "");
  }

  public BooleanPrefField fastAddMode()
  {
    return booleanField("fastAddMode", false);
  }

  public BooleanPrefField displaySummary()
  {
    return booleanField("displaySummary", true);
  }

  public BooleanPrefField hasCustomerPrinter()
  {
    return booleanField("hasCustomerPrinter", true);
  }

  public BooleanPrefField hasKitchenPrinter()
  {
    return booleanField("hasKitchenPrinter", true);
  }

  public BooleanPrefField printDeliveryTicketAlsoInKitchen()
  {
    return booleanField("printDeliveryTicketAlsoInKitchen", false);
  }

  public BooleanPrefField hideInitials()
  {
    return booleanField("hideInitials", false);
  }

  public BooleanPrefField addColor()
  {
    // One of several display toggles that default to true, unlike the false default of its
    // neighbours.
    return booleanField("addColor", true);
  }

  public LongPrefField lastLaunchedTime()
  {
    // Long defaulting to 0 until the first write, so readers see 0 rather than an exception on a
    // fresh install.
    return longField("lastLaunchedTime", 0L);
  }

  public BooleanPrefField tablesManager()
  {
    return booleanField("tablesManager", false);
  }

  public BooleanPrefField syncStats()
  {
    return booleanField("syncStats", false);
  }

  public BooleanPrefField moduleFidelity()
  {
    return booleanField("moduleFidelity", false);
  }

  public IntPrefField fidelityWhenToAdd()
  {
    // The fidelity settings mix types: two int "when" keys and two long amount keys, all
    // defaulting to 0. Each must go through the editor method of the same type.
    return intField("fidelityWhenToAdd", 0);
  }

  public LongPrefField fidelityMinAmount()
  {
    // Long amount; like pettyCash it holds whole units only.
    return longField("fidelityMinAmount", 0L);
  }

  public IntPrefField fidelityWhenToApply()
  {
    return intField("fidelityWhenToApply", 0);
  }

  public LongPrefField fidelityAmountOffered()
  {
    // Long amount defaulting to 0, so until configured, anything computed from it starts at zero.
    return longField("fidelityAmountOffered", 0L);
  }

  public BooleanPrefField menusBefore()
  {
    return booleanField("menusBefore", true);
  }

  public BooleanPrefField cashDrawerOnOxhoo()
  {
    return booleanField("cashDrawerOnOxhoo", false);
  }

  public BooleanPrefField hasVFD()
  {
    return booleanField("hasVFD", false);
  }

  public BooleanPrefField miniPC()
  {
    return booleanField("miniPC", false);
  }

  public BooleanPrefField customOnlineOrders()
  {
    return booleanField("customOnlineOrders", false);
  }

  public StringPrefField customOnlineOrdersURL()
  {
    return stringField("customOnlineOrdersURL", "");
  }

  public BooleanPrefField alternateShoppingCart()
  {
    return booleanField("alternateShoppingCart", false);
  }

  public BooleanPrefField lookupClientByNameInDelivery()
  {
    return booleanField("lookupClientByNameInDelivery", false);
  }

  public BooleanPrefField screenRatio3by2()
  {
    return booleanField("screenRatio3by2", false);
  }

  public BooleanPrefField screenRatio4by3()
  {
    return booleanField("screenRatio4by3", false);
  }

  public StringPrefField vfdPort()
  {
    // Text default returned while the key is absent; the value is passed on as a plain string.
    return stringField("vfdPort", "ttymxc3");
  }

  public BooleanPrefField displayOrderForm()
  {
    return booleanField("displayOrderForm", false);
  }

  public BooleanPrefField usePLayServicesGMap()
  {
    return booleanField("usePLayServicesGMap", false);
  }

  public BooleanPrefField barcodeScannerAttached()
  {
    return booleanField("barcodeScannerAttached", false);
  }

  public BooleanPrefField addDescriptionOnKitchenTickets()
  {
    return booleanField("addDescriptionOnKitchenTickets", false);
  }

  public BooleanPrefField printKitchenTicketAlsoInDelivery()
  {
    return booleanField("printKitchenTicketAlsoInDelivery", false);
  }

  public BooleanPrefField addTotalOnKitchenTickets()
  {
    return booleanField("addTotalOnKitchenTickets", false);
  }

  public StringPrefField chronoRestoLogin()
  {
    return stringField("chronoRestoLogin", "");
  }

  public StringPrefField chronoRestoPassword()
  {
    return stringField("chronoRestoPassword", "");
  }

  public StringPrefField chronoRestoLogin2()
  {
    return stringField("chronoRestoLogin2", "");
  }

  public StringPrefField chronoRestoPassword2()
  {
    return stringField("chronoRestoPassword2", "");
  }

  public StringPrefField chronoRestoLogin3()
  {
    return stringField("chronoRestoLogin3", "");
  }

  public StringPrefField chronoRestoPassword3()
  {
    return stringField("chronoRestoPassword3", "");
  }

  public BooleanPrefField displayChronoResto()
  {
    return booleanField("displayChronoResto", false);
  }

  public BooleanPrefField moduleStocks()
  {
    return booleanField("moduleStocks", false);
  }

  public BooleanPrefField moduleCredit()
  {
    return booleanField("moduleCredit", false);
  }

  public FloatPrefField defaultTax()
  {
    // Float default 5.5F, which binary floating point represents exactly. A value such as 19.6F
    // cannot be held exactly, so get() returns the nearest float, and comparisons should allow for
    // that.
    return floatField("defaultTax", 5.5F);
  }

  public BooleanPrefField hideSeparerPromotion()
  {
    return booleanField("hideSeparerPromotion", false);
  }

  public BooleanPrefField hideEnAttenteEncaisser()
  {
    return booleanField("hideEnAttenteEncaisser", false);
  }

  public BooleanPrefField printGiveBack()
  {
    return booleanField("printGiveBack", false);
  }

  public BooleanPrefField playSoundOnNewOnlineOrder()
  {
    return booleanField("playSoundOnNewOnlineOrder", true);
  }

  public BooleanPrefField flashOnNewOnlineOrder()
  {
    return booleanField("flashOnNewOnlineOrder", true);
  }

  public IntPrefField numRowCategories()
  {
    // Int defaulting to 2; nothing here rejects 0 or negatives written through the editor.
    return intField("numRowCategories", 2);
  }

  public BooleanPrefField tablettoServer()
  {
    return booleanField("tablettoServer", false);
  }

  public BooleanPrefField tablettoClient()
  {
    return booleanField("tablettoClient", false);
  }

  public StringPrefField tablettoServerIP()
  {
    return stringField("tablettoServerIP", "");
  }

  public BooleanPrefField tablettoRealm()
  {
    return booleanField("tablettoRealm", false);
  }

  public BooleanPrefField synchronizedDB()
  {
    return booleanField("synchronizedDB", false);
  }

  public StringPrefField realmServerIP()
  {
    return stringField("realmServerIP", "");
  }

  public StringPrefField realmDB()
  {
    return stringField("realmDB", "");
  }

  public BooleanPrefField moduleShoppingList()
  {
    return booleanField("moduleShoppingList", false);
  }

  public BooleanPrefField modulePreparationList()
  {
    return booleanField("modulePreparationList", false);
  }

  public BooleanPrefField fastOrder()
  {
    return booleanField("fastOrder", true);
  }

  public IntPrefField zCaisseNumber()
  {
    // Defaults to 1 rather than 0.
    return intField("zCaisseNumber", 1);
  }

  public BooleanPrefField dontPrintNumOrderOnKitchenTickets()
  {
    return booleanField("dontPrintNumOrderOnKitchenTickets", false);
  }

  public BooleanPrefField printTableOnCustomerTicket()
  {
    return booleanField("printTableOnCustomerTicket", false);
  }

  public BooleanPrefField addCanceledOrdersOnZTicket()
  {
    return booleanField("addCanceledOrdersOnZTicket", false);
  }

  public IntPrefField defaultOrderType()
  {
    // Int defaulting to 2; only the stored number is kept here, with no check of its range.
    return intField("defaultOrderType", 2);
  }

  public BooleanPrefField noOnTheSpot()
  {
    return booleanField("noOnTheSpot", false);
  }

  public BooleanPrefField displayBonDeCommande()
  {
    return booleanField("displayBonDeCommande", false);
  }

  public BooleanPrefField remoteDeliveryServer()
  {
    return booleanField("remoteDeliveryServer", false);
  }

  public BooleanPrefField remoteDeliveryClient()
  {
    return booleanField("remoteDeliveryClient", false);
  }

  public StringPrefField remoteDeliveryServerIP()
  {
    return stringField("remoteDeliveryServerIP", "");
  }

  public BooleanPrefField syncClients()
  {
    return booleanField("syncClients", false);
  }

  public BooleanPrefField printCustomerTicketWhenPendingOrder()
  {
    return booleanField("printCustomerTicketWhenPendingOrder", false);
  }

  public BooleanPrefField printPaymentsOnCustomerTicket()
  {
    return booleanField("printPaymentsOnCustomerTicket", false);
  }

  public BooleanPrefField printAllIngredients()
  {
    return booleanField("printAllIngredients", false);
  }

  public BooleanPrefField weightInKilos()
  {
    return booleanField("weightInKilos", false);
  }

  public IntPrefField kitchenPrinterBaudrate()
  {
    // Kitchen and bar baudrates both default to 9600 under separate keys.
    return intField("kitchenPrinterBaudrate", 9600);
  }

  public IntPrefField barPrinterBaudrate()
  {
    return intField("barPrinterBaudrate", 9600);
  }

  public IntPrefField skipthelinePercent()
  {
    // An int, so only whole numbers can be stored; the default is 40.
    return intField("skipthelinePercent", 40);
  }

  public BooleanPrefField firstSyncForMarseille()
  {
    // Defaults to true, so it reads true on a fresh install until false is written or stays true
    // after the key is removed.
    return booleanField("firstSyncForMarseille", true);
  }

  /**
   * Write side of the same keys. Its fields carry no defaults, since defaults exist only on the
   * read side. Each accessor returns a typed editor field bound to one key: put stores a value and
   * returns this editor for chaining, and remove drops the key so the next read falls back to the
   * read-side default. Key strings and types must mirror the outer accessors exactly.
   */
  public static final class SettingsEditor_
    extends EditorHelper<SettingsEditor_>
  {
    /**
     * Package-private, so outside this package an editor is obtained only through
     * Settings_.edit().
     */
    SettingsEditor_(SharedPreferences sharedPreferences)
    {
      // Passes the preferences to the helper base, which owns the underlying editor used by all
      // the fields and by apply().
      super(sharedPreferences);
    }

    public StringPrefEditorField<SettingsEditor_> host() {
      // Writing a value here overrides the resource-based default of host(); removing the key
      // brings that resource default back.
      return stringField("host");
    }

    public IntPrefEditorField<SettingsEditor_> appId() {
      // Writing -1 stores a value that reads exactly like the absent-key default.
      return intField("appId");
    }

    public BooleanPrefEditorField<SettingsEditor_> useLocalWebservice() {
      return booleanField("useLocalWebservice");
    }

    public StringPrefEditorField<SettingsEditor_> localIP() {
      return stringField("localIP");
    }

    public IntPrefEditorField<SettingsEditor_> connexionType() {
      return intField("connexionType");
    }

    public BooleanPrefEditorField<SettingsEditor_> printAlloRestoAlsoInKitchen() {
      return booleanField("printAlloRestoAlsoInKitchen");
    }

    public BooleanPrefEditorField<SettingsEditor_> printCustomerNameOnKitchen() {
      return booleanField("printCustomerNameOnKitchen");
    }

    public IntPrefEditorField<SettingsEditor_> stocksAmountAlert() {
      // Writing Integer.MIN_VALUE stores a value that reads the same as the default, so a reader
      // cannot tell it from an unset key.
      return intField("stocksAmountAlert");
    }

    public StringPrefEditorField<SettingsEditor_> login() {
      return stringField("login");
    }

    public StringPrefEditorField<SettingsEditor_> loginPassword() {
      return stringField("loginPassword");
    }

    public StringPrefEditorField<SettingsEditor_> currency() {
      return stringField("currency");
    }

    public StringPrefEditorField<SettingsEditor_> decimal() {
      return stringField("decimal");
    }

    public StringPrefEditorField<SettingsEditor_> deviceName() {
      return stringField("deviceName");
    }

    public BooleanPrefEditorField<SettingsEditor_> multiplePayinEnabled() {
      return booleanField("multiplePayinEnabled");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayCategoriesImages() {
      return booleanField("displayCategoriesImages");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayItemsImages() {
      return booleanField("displayItemsImages");
    }

    public BooleanPrefEditorField<SettingsEditor_> hasCashDrawer() {
      return booleanField("hasCashDrawer");
    }

    public LongPrefEditorField<SettingsEditor_> dayEndsAt() {
      // Long field matching the long read side; writing this key as an int would break reads.
      return longField("dayEndsAt");
    }

    public BooleanPrefEditorField<SettingsEditor_> showTabBar() {
      return booleanField("showTabBar");
    }

    public StringPrefEditorField<SettingsEditor_> barConnexion() {
      return stringField("barConnexion");
    }

    public StringPrefEditorField<SettingsEditor_> barUsbDevice() {
      return stringField("barUsbDevice");
    }

    public StringPrefEditorField<SettingsEditor_> barIP() {
      return stringField("barIP");
    }

    public IntPrefEditorField<SettingsEditor_> minTicketLines() {
      return intField("minTicketLines");
    }

    public IntPrefEditorField<SettingsEditor_> numBarTickets() {
      return intField("numBarTickets");
    }

    public BooleanPrefEditorField<SettingsEditor_> printLogo() {
      return booleanField("printLogo");
    }

    public IntPrefEditorField<SettingsEditor_> customerTicketWidth() {
      return intField("customerTicketWidth");
    }

    public IntPrefEditorField<SettingsEditor_> kitchenTicketWidth() {
      return intField("kitchenTicketWidth");
    }

    public StringPrefEditorField<SettingsEditor_> defaultKitchenConnexion() {
      return stringField("defaultKitchenConnexion");
    }

    public StringPrefEditorField<SettingsEditor_> defaultKitchenUsbDevice() {
      return stringField("defaultKitchenUsbDevice");
    }

    public StringPrefEditorField<SettingsEditor_> defaultKitchenIP() {
      return stringField("defaultKitchenIP");
    }

    public IntPrefEditorField<SettingsEditor_> numKitchenTickets() {
      return intField("numKitchenTickets");
    }

    public BooleanPrefEditorField<SettingsEditor_> useOnlineIPs() {
      return booleanField("useOnlineIPs");
    }

    public BooleanPrefEditorField<SettingsEditor_> bolderKitchenTicket() {
      return booleanField("bolderKitchenTicket");
    }

    public StringPrefEditorField<SettingsEditor_> barTicketHeader() {
      return stringField("barTicketHeader");
    }

    public StringPrefEditorField<SettingsEditor_> barTicketFooter() {
      return stringField("barTicketFooter");
    }

    public StringPrefEditorField<SettingsEditor_> avoirTicketFooter() {
      return stringField("avoirTicketFooter");
    }

    public StringPrefEditorField<SettingsEditor_> alloRestoLogin() {
      // Key strings match the read side's numbering: no suffix for the first pair, then 2 and 3.
      return stringField("alloRestoLogin");
    }

    public StringPrefEditorField<SettingsEditor_> alloRestoPassword() {
      return stringField("alloRestoPassword");
    }

    public StringPrefEditorField<SettingsEditor_> alloRestoLogin2() {
      return stringField("alloRestoLogin2");
    }

    public StringPrefEditorField<SettingsEditor_> alloRestoPassword2() {
      return stringField("alloRestoPassword2");
    }

    public StringPrefEditorField<SettingsEditor_> alloRestoLogin3() {
      return stringField("alloRestoLogin3");
    }

    public StringPrefEditorField<SettingsEditor_> alloRestoPassword3() {
      return stringField("alloRestoPassword3");
    }

    public IntPrefEditorField<SettingsEditor_> previousDeliveryTime() {
      return intField("previousDeliveryTime");
    }

    public IntPrefEditorField<SettingsEditor_> previousCookingTime() {
      return intField("previousCookingTime");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayAlloResto() {
      return booleanField("displayAlloResto");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayOnlineOrders() {
      return booleanField("displayOnlineOrders");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayDeliveryOrders() {
      return booleanField("displayDeliveryOrders");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayDeliveryOrdersServices() {
      return booleanField("displayDeliveryOrdersServices");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayTR() {
      return booleanField("displayTR");
    }

    public StringPrefEditorField<SettingsEditor_> printerType() {
      return stringField("printerType");
    }

    public BooleanPrefEditorField<SettingsEditor_> bakeryMode() {
      return booleanField("bakeryMode");
    }

    public BooleanPrefEditorField<SettingsEditor_> fastCashIn() {
      return booleanField("fastCashIn");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayCashKeypad() {
      return booleanField("displayCashKeypad");
    }

    public BooleanPrefEditorField<SettingsEditor_> displaySearch() {
      return booleanField("displaySearch");
    }

    public BooleanPrefEditorField<SettingsEditor_> singleOrderType() {
      return booleanField("singleOrderType");
    }

    public BooleanPrefEditorField<SettingsEditor_> isLocked() {
      // To keep the lock state consistent, write this together with unlockedBy and unlockedAt
      // before a single apply().
      return booleanField("isLocked");
    }

    public StringPrefEditorField<SettingsEditor_> unlockedBy() {
      return stringField("unlockedBy");
    }

    public LongPrefEditorField<SettingsEditor_> unlockedAt() {
      return longField("unlockedAt");
    }

    public LongPrefEditorField<SettingsEditor_> pettyCash() {
      return longField("pettyCash");
    }

    public StringPrefEditorField<SettingsEditor_> vfdMessage() {
      return stringField("vfdMessage");
    }

    public FloatPrefEditorField<SettingsEditor_> minFidelity() {
      // Float field; the value written replaces the 10.0F default for every later read.
      return floatField("minFidelity");
    }

    public StringPrefEditorField<SettingsEditor_> sortType() {
      // String field, so the sort value must be written as text such as "0", not as an int.
      return stringField("sortType");
    }

    public BooleanPrefEditorField<SettingsEditor_> btnAttenteEnAvance() {
      return booleanField("btnAttenteEnAvance");
    }

    public IntPrefEditorField<SettingsEditor_> lockTime() {
      // Int field, unlike dayEndsAt's long field, even though both read sides share the same
      // default digits.
      return intField("lockTime");
    }

    public BooleanPrefEditorField<SettingsEditor_> invertBackspace() {
      return booleanField("invertBackspace");
    }

    public StringPrefEditorField<SettingsEditor_> smsToken() {
      return stringField("smsToken");
    }

    public BooleanPrefEditorField<SettingsEditor_> fastAddMode() {
      return booleanField("fastAddMode");
    }

    public BooleanPrefEditorField<SettingsEditor_> displaySummary() {
      return booleanField("displaySummary");
    }

    public BooleanPrefEditorField<SettingsEditor_> hasCustomerPrinter() {
      return booleanField("hasCustomerPrinter");
    }

    public BooleanPrefEditorField<SettingsEditor_> hasKitchenPrinter() {
      return booleanField("hasKitchenPrinter");
    }

    public BooleanPrefEditorField<SettingsEditor_> printDeliveryTicketAlsoInKitchen() {
      return booleanField("printDeliveryTicketAlsoInKitchen");
    }

    public BooleanPrefEditorField<SettingsEditor_> hideInitials() {
      return booleanField("hideInitials");
    }

    public BooleanPrefEditorField<SettingsEditor_> addColor() {
      return booleanField("addColor");
    }

    public LongPrefEditorField<SettingsEditor_> lastLaunchedTime() {
      return longField("lastLaunchedTime");
    }

    public BooleanPrefEditorField<SettingsEditor_> tablesManager() {
      return booleanField("tablesManager");
    }

    public BooleanPrefEditorField<SettingsEditor_> syncStats() {
      return booleanField("syncStats");
    }

    public BooleanPrefEditorField<SettingsEditor_> moduleFidelity() {
      return booleanField("moduleFidelity");
    }

    public IntPrefEditorField<SettingsEditor_> fidelityWhenToAdd() {
      return intField("fidelityWhenToAdd");
    }

    public LongPrefEditorField<SettingsEditor_> fidelityMinAmount() {
      return longField("fidelityMinAmount");
    }

    public IntPrefEditorField<SettingsEditor_> fidelityWhenToApply() {
      return intField("fidelityWhenToApply");
    }

    public LongPrefEditorField<SettingsEditor_> fidelityAmountOffered() {
      return longField("fidelityAmountOffered");
    }

    public BooleanPrefEditorField<SettingsEditor_> menusBefore() {
      return booleanField("menusBefore");
    }

    public BooleanPrefEditorField<SettingsEditor_> cashDrawerOnOxhoo() {
      return booleanField("cashDrawerOnOxhoo");
    }

    public BooleanPrefEditorField<SettingsEditor_> hasVFD() {
      return booleanField("hasVFD");
    }

    public BooleanPrefEditorField<SettingsEditor_> miniPC() {
      return booleanField("miniPC");
    }

    public BooleanPrefEditorField<SettingsEditor_> customOnlineOrders() {
      return booleanField("customOnlineOrders");
    }

    public StringPrefEditorField<SettingsEditor_> customOnlineOrdersURL() {
      return stringField("customOnlineOrdersURL");
    }

    public BooleanPrefEditorField<SettingsEditor_> alternateShoppingCart() {
      return booleanField("alternateShoppingCart");
    }

    public BooleanPrefEditorField<SettingsEditor_> lookupClientByNameInDelivery() {
      return booleanField("lookupClientByNameInDelivery");
    }

    public BooleanPrefEditorField<SettingsEditor_> screenRatio3by2() {
      return booleanField("screenRatio3by2");
    }

    public BooleanPrefEditorField<SettingsEditor_> screenRatio4by3() {
      return booleanField("screenRatio4by3");
    }

    public StringPrefEditorField<SettingsEditor_> vfdPort() {
      return stringField("vfdPort");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayOrderForm() {
      return booleanField("displayOrderForm");
    }

    public BooleanPrefEditorField<SettingsEditor_> usePLayServicesGMap() {
      return booleanField("usePLayServicesGMap");
    }

    public BooleanPrefEditorField<SettingsEditor_> barcodeScannerAttached() {
      return booleanField("barcodeScannerAttached");
    }

    public BooleanPrefEditorField<SettingsEditor_> addDescriptionOnKitchenTickets() {
      return booleanField("addDescriptionOnKitchenTickets");
    }

    public BooleanPrefEditorField<SettingsEditor_> printKitchenTicketAlsoInDelivery() {
      return booleanField("printKitchenTicketAlsoInDelivery");
    }

    public BooleanPrefEditorField<SettingsEditor_> addTotalOnKitchenTickets() {
      return booleanField("addTotalOnKitchenTickets");
    }

    public StringPrefEditorField<SettingsEditor_> chronoRestoLogin() {
      return stringField("chronoRestoLogin");
    }

    public StringPrefEditorField<SettingsEditor_> chronoRestoPassword() {
      return stringField("chronoRestoPassword");
    }

    public StringPrefEditorField<SettingsEditor_> chronoRestoLogin2() {
      return stringField("chronoRestoLogin2");
    }

    public StringPrefEditorField<SettingsEditor_> chronoRestoPassword2() {
      return stringField("chronoRestoPassword2");
    }

    public StringPrefEditorField<SettingsEditor_> chronoRestoLogin3() {
      return stringField("chronoRestoLogin3");
    }

    public StringPrefEditorField<SettingsEditor_> chronoRestoPassword3() {
      return stringField("chronoRestoPassword3");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayChronoResto() {
      return booleanField("displayChronoResto");
    }

    public BooleanPrefEditorField<SettingsEditor_> moduleStocks() {
      return booleanField("moduleStocks");
    }

    public BooleanPrefEditorField<SettingsEditor_> moduleCredit() {
      return booleanField("moduleCredit");
    }

    public FloatPrefEditorField<SettingsEditor_> defaultTax() {
      // Float field; written values are kept at float precision.
      return floatField("defaultTax");
    }

    public BooleanPrefEditorField<SettingsEditor_> hideSeparerPromotion() {
      return booleanField("hideSeparerPromotion");
    }

    public BooleanPrefEditorField<SettingsEditor_> hideEnAttenteEncaisser() {
      return booleanField("hideEnAttenteEncaisser");
    }

    public BooleanPrefEditorField<SettingsEditor_> printGiveBack() {
      return booleanField("printGiveBack");
    }

    public BooleanPrefEditorField<SettingsEditor_> playSoundOnNewOnlineOrder() {
      return booleanField("playSoundOnNewOnlineOrder");
    }

    public BooleanPrefEditorField<SettingsEditor_> flashOnNewOnlineOrder() {
      return booleanField("flashOnNewOnlineOrder");
    }

    public IntPrefEditorField<SettingsEditor_> numRowCategories() {
      return intField("numRowCategories");
    }

    public BooleanPrefEditorField<SettingsEditor_> tablettoServer() {
      return booleanField("tablettoServer");
    }

    public BooleanPrefEditorField<SettingsEditor_> tablettoClient() {
      return booleanField("tablettoClient");
    }

    public StringPrefEditorField<SettingsEditor_> tablettoServerIP() {
      return stringField("tablettoServerIP");
    }

    public BooleanPrefEditorField<SettingsEditor_> tablettoRealm() {
      return booleanField("tablettoRealm");
    }

    public BooleanPrefEditorField<SettingsEditor_> synchronizedDB() {
      return booleanField("synchronizedDB");
    }

    public StringPrefEditorField<SettingsEditor_> realmServerIP() {
      return stringField("realmServerIP");
    }

    public StringPrefEditorField<SettingsEditor_> realmDB() {
      return stringField("realmDB");
    }

    public BooleanPrefEditorField<SettingsEditor_> moduleShoppingList() {
      return booleanField("moduleShoppingList");
    }

    public BooleanPrefEditorField<SettingsEditor_> modulePreparationList() {
      return booleanField("modulePreparationList");
    }

    public BooleanPrefEditorField<SettingsEditor_> fastOrder() {
      return booleanField("fastOrder");
    }

    public IntPrefEditorField<SettingsEditor_> zCaisseNumber() {
      return intField("zCaisseNumber");
    }

    public BooleanPrefEditorField<SettingsEditor_> dontPrintNumOrderOnKitchenTickets() {
      return booleanField("dontPrintNumOrderOnKitchenTickets");
    }

    public BooleanPrefEditorField<SettingsEditor_> printTableOnCustomerTicket() {
      return booleanField("printTableOnCustomerTicket");
    }

    public BooleanPrefEditorField<SettingsEditor_> addCanceledOrdersOnZTicket() {
      return booleanField("addCanceledOrdersOnZTicket");
    }

    public IntPrefEditorField<SettingsEditor_> defaultOrderType() {
      return intField("defaultOrderType");
    }

    public BooleanPrefEditorField<SettingsEditor_> noOnTheSpot() {
      return booleanField("noOnTheSpot");
    }

    public BooleanPrefEditorField<SettingsEditor_> displayBonDeCommande() {
      return booleanField("displayBonDeCommande");
    }

    public BooleanPrefEditorField<SettingsEditor_> remoteDeliveryServer() {
      return booleanField("remoteDeliveryServer");
    }

    public BooleanPrefEditorField<SettingsEditor_> remoteDeliveryClient() {
      return booleanField("remoteDeliveryClient");
    }

    public StringPrefEditorField<SettingsEditor_> remoteDeliveryServerIP() {
      return stringField("remoteDeliveryServerIP");
    }

    public BooleanPrefEditorField<SettingsEditor_> syncClients() {
      return booleanField("syncClients");
    }

    public BooleanPrefEditorField<SettingsEditor_> printCustomerTicketWhenPendingOrder() {
      return booleanField("printCustomerTicketWhenPendingOrder");
    }

    public BooleanPrefEditorField<SettingsEditor_> printPaymentsOnCustomerTicket() {
      return booleanField("printPaymentsOnCustomerTicket");
    }

    public BooleanPrefEditorField<SettingsEditor_> printAllIngredients() {
      return booleanField("printAllIngredients");
    }

    public BooleanPrefEditorField<SettingsEditor_> weightInKilos() {
      return booleanField("weightInKilos");
    }

    public IntPrefEditorField<SettingsEditor_> kitchenPrinterBaudrate() {
      return intField("kitchenPrinterBaudrate");
    }

    public IntPrefEditorField<SettingsEditor_> barPrinterBaudrate() {
      return intField("barPrinterBaudrate");
    }

    public IntPrefEditorField<SettingsEditor_> skipthelinePercent() {
      return intField("skipthelinePercent");
    }

    public BooleanPrefEditorField<SettingsEditor_> firstSyncForMarseille() {
      // Removing this key makes the read side report true again, since its default is true.
      return booleanField("firstSyncForMarseille");
    }
  }
}
