/*
 * Groups small message classes that carry data between parts of the app. Each one holds only
 * public final fields, which its constructor sets once and never checks. Classes with no fields
 * are bare signals, so a receiver reacts to the type alone. Several names come in request and
 * outcome pairs, such as UpdatePhone and PhoneUpdated or CreateAddress and AddressCreated, and
 * each pair holds the same kind of record. Because the fields are final, a message always holds
 * the same object, but that object's own contents can still change.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.database.Client;
import com.fenrelia.digicaisse.database.Phone;
import com.fenrelia.digicaisse.realm.CardIngredient;
import com.fenrelia.digicaisse.realm.CardOption;
import com.fenrelia.digicaisse.realm.CardPrinter;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Declared abstract and given no members of its own, so it cannot be instantiated directly and
 * only serves as a namespace for the nested static classes.
 */
abstract public class Events {

    public static class AdapterNotifyItemChanged {
        /**
         * Row index of the changed item; nothing checks its range, so a receiver must compare it
         * with the current item count before using it.
         */
        public final int position;

        public AdapterNotifyItemChanged(int position) {
            this.position = position;
        }
    }

    public static class LoadPrinter {
        public final CardPrinter printer;

        public LoadPrinter(CardPrinter printer) {
            this.printer = printer;
        }
    }

    /**
     * Carries no printer, unlike LoadPrinter, so a receiver tells "start a blank printer" apart
     * from "show this printer" by the class alone.
     */
    public static class NewPrinter {
    }

    public static class LoadIngredient {
        public final int position;
        /**
         * Stored exactly as passed with no null check, so a receiver that needs a real ingredient
         * must test for null itself.
         */
        public final CardIngredient ingredient;

        public LoadIngredient(int position, CardIngredient ingredient) {
            this.position = position;
            this.ingredient = ingredient;
        }
    }

    public static class NewIngredient {
        /**
         * Holds only a position, the slot where a new ingredient would go, with no object to load.
         */
        public final int position;

        public NewIngredient(int position) {
            this.position = position;
        }
    }

    public static class LoadOption {
        public final int position;
        /**
         * Same shape as LoadIngredient, but kept as a separate type so ingredient and option
         * handlers are never confused.
         */
        public final CardOption option;

        public LoadOption(int position, CardOption option) {
            this.position = position;
            this.option = option;
        }
    }

    public static class NewOption {
        public final int position;

        public NewOption(int position) {
            this.position = position;
        }
    }

    public static class CloseRightPane {
    }

    public static class EnableChangePosition {
    }

    public static class ItemSizePicked {
        public final String itemId;

        public ItemSizePicked(String itemId) {
            this.itemId = itemId;
        }
    }

    public static class NewOrderEnLivraison {
    }

    public static class NewOrderEnAttente {
    }

    public static class ColorSet {
        public final int color;

        public ColorSet(int color) {
            this.color = color;
        }
    }

    public static class NoClientDataSelected {
    }

    public static class UnselectCategory {
    }

    public static class CategorySelected {
        public final String categoryName;

        public CategorySelected(String categoryName) {
            this.categoryName = categoryName;
        }
    }

    public static class DeliveryConfirmed {
        public final Payment paymentType;
        /**
         * A plain int with no range or unit enforced here; its meaning is fixed only by the code
         * that creates and reads this event.
         */
        public final int when;
        public final String deliveryGuy;

        public DeliveryConfirmed(Payment paymentType, int when, String deliveryGuy) {
            this.paymentType = paymentType;
            this.when = when;
            this.deliveryGuy = deliveryGuy;
        }
    }

    public static class Refresh {
    }

    public static class PettyCashSet {
    }

    /**
     * All eight amounts share the type long, so swapping two arguments still compiles; callers
     * must pass them in exactly the order the fields are declared, from cb through giveBack.
     */
    public static class CashedIn {
        public final long cb;
        public final long cash;
        public final long tr;
        public final long avoir;
        public final long check;
        public final long credit;
        public final long avoirToPrint;
        public final long giveBack;

        public CashedIn(long cb, long cash, long tr, long avoir, long check, long credit, long avoirToPrint, long giveBack) {
            this.cb = cb;
            this.cash = cash;
            this.tr = tr;
            this.avoir = avoir;
            this.check = check;
            this.credit = credit;
            this.avoirToPrint = avoirToPrint;
            this.giveBack = giveBack;
        }
    }

    public static class ItemsSelected {
        /**
         * Kept as a long like the CashedIn amounts, so the two can be compared or combined without
         * conversion.
         */
        public final long total;

        public ItemsSelected(long total) {
            this.total = total;
        }
    }

    public static class OnlineDataRefreshed {

        /**
         * The JSONObject passed in is stored without a copy, so the sender and every receiver
         * share one mutable object, and a change made by one is seen by all.
         */
        public final JSONObject orders;

        public OnlineDataRefreshed(final JSONObject orders) {
            this.orders = orders;
        }
    }

    /**
     * Same single field as OnlineDataRefreshed; the two are separate classes so that a handler for
     * one is not chosen for the other.
     */
    public static class DataRefreshed {
        public final JSONObject orders;

        public DataRefreshed(final JSONObject orders) {
            this.orders = orders;
        }
    }

    public static class PhoneUpdated {
        public final Phone phone;

        public PhoneUpdated(Phone phone) {
            this.phone = phone;
        }
    }

    public static class UpdatePhone {
        public final Phone phone;

        public UpdatePhone(Phone phone) {
            this.phone = phone;
        }
    }

    public static class PhoneCreated {
        public final Phone phone;

        public PhoneCreated(Phone phone) {
            this.phone = phone;
        }
    }

    public static class CreatePhone {
        public final Client client;

        public CreatePhone(Client client) {
            this.client = client;
        }
    }

    public static class AddressUpdated {
        public final com.fenrelia.digicaisse.database.Address address;

        public AddressUpdated(com.fenrelia.digicaisse.database.Address address) {
            this.address = address;
        }
    }

    public static class UpdateAddress {
        public final com.fenrelia.digicaisse.database.Address address;

        public UpdateAddress(com.fenrelia.digicaisse.database.Address address) {
            this.address = address;
        }
    }

    public static class AddressCreated {
        public final com.fenrelia.digicaisse.database.Address address;

        public AddressCreated(com.fenrelia.digicaisse.database.Address address) {
            this.address = address;
        }
    }

    public static class CreateAddress {
        public final Client client;

        public CreateAddress(Client client) {
            this.client = client;
        }
    }

    public static class ClientDeleted {
        public final Client client;

        public ClientDeleted(Client client) {
            this.client = client;
        }
    }

    public static class ClientDataSelected {

        /**
         * Bundles an address and a phone in one message so a receiver gets both in a single event
         * instead of pairing two separate ones.
         */
        public final com.fenrelia.digicaisse.database.Address address;
        public final Phone phone;

        public ClientDataSelected(com.fenrelia.digicaisse.database.Address address, Phone phone) {
            this.address = address;
            this.phone = phone;
        }
    }

    public static class ClientSelected {
        public final Client client;

        public ClientSelected(Client client) {
            this.client = client;
        }
    }

    public static class ClientInfoUpdated {
        public final Client client;

        public ClientInfoUpdated(Client client) {
            this.client = client;
        }
    }

    public static class UpdateClientInfo {
        public final Client client;

        public UpdateClientInfo(Client client) {
            this.client = client;
        }
    }

    public static class ClientCreated {
        public final Client client;

        public ClientCreated(Client client) {
            this.client = client;
        }
    }

    /**
     * The only class here that implements Serializable, so it is the one that can be stored
     * wherever a Serializable value is required; the table number travels with the order type.
     */
    public static class OrderTypeChanged implements Serializable {
        public final OrderType orderType;
        public final int table;

        public OrderTypeChanged(OrderType orderType, int table) {
            this.orderType = orderType;
            this.table = table;
        }
    }

    public static class OrderTypePicked {
        public final OrderType orderType;

        public OrderTypePicked(OrderType orderType) {
            this.orderType = orderType;
        }
    }

    public static class SyncCompleted {
    }

    public static class DownloadsCompleted {
    }

    public static class DownloadFinished {
        /**
         * An int with no range enforced here, so a receiver cannot assume any bound such as 0 to
         * 100.
         */
        public final int progress;

        public DownloadFinished(int progress) {
            this.progress = progress;
        }
    }

}
