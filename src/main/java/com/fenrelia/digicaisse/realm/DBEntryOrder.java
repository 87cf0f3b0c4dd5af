/*
 * Defines a Realm-stored order record keyed by a string guid, holding the order text along with
 * numeric fields and two boolean flags, synced and updated. Each persisted field has a public
 * constant spelling its name and a realmGet$/realmSet$ pair required by
 * DBEntryOrderRealmProxyInterface.
 */
package com.fenrelia.digicaisse.realm;

import io.realm.DBEntryOrderRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DBEntryOrder extends RealmObject implements DBEntryOrderRealmProxyInterface {
    /**
     * Primary key, so a realm holds at most one DBEntryOrder for a given guid value.
     */
    @PrimaryKey
    public String guid;
    public int remoteId;
    public String order;
    public long time;
    public long ready;
    public int state;
    public int zTicket;
    public int numCaisse;
    public int app;
    public int status;
    public long credit;
    public boolean synced;
    public boolean updated;

    /**
     * Each constant below spells the name of one persisted field, so query code can name fields
     * without string literals; renaming a field means updating its constant to match.
     */
    public static final String ID_FIELD = "guid";
    public static final String REMOTE_ID_FIELD = "remoteId";
    public static final String ORDER_FIELD = "order";
    public static final String TIME_FIELD = "time";
    public static final String READY_FIELD = "ready";
    public static final String STATE_FIELD = "state";
    public static final String Z_TICKET_FIELD = "zTicket";
    public static final String Z_NUM_CAISSE = "numCaisse";
    public static final String APP_FIELD = "app";
    public static final String STATUS_FIELD = "status";
    public static final String CREDIT_FIELD = "credit";
    public static final String SYNCED_FIELD = "synced";
    public static final String UPDATED_FIELD = "updated";

    /**
     * The realmGet$ accessors read the plain fields here; on a managed object Realm's generated
     * proxy subclass overrides them to read from the database, so going through them rather than
     * the fields works in both cases.
     */
    @Override
    public int realmGet$app() {
        return app;
    }

    @Override
    public long realmGet$credit() {
        return credit;
    }

    @Override
    public String realmGet$guid() {
        return guid;
    }

    @Override
    public int realmGet$numCaisse() {
        return numCaisse;
    }

    @Override
    public String realmGet$order() {
        return order;
    }

    @Override
    public long realmGet$ready() {
        return ready;
    }

    @Override
    public int realmGet$remoteId() {
        return remoteId;
    }

    @Override
    public int realmGet$state() {
        return state;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public boolean realmGet$synced() {
        return synced;
    }

    @Override
    public long realmGet$time() {
        return time;
    }

    @Override
    public boolean realmGet$updated() {
        return updated;
    }

    @Override
    public int realmGet$zTicket() {
        return zTicket;
    }

    /**
     * The realmSet$ setters mirror the getters; on a managed object the proxy's overrides write to
     * the database instead, which needs an open write transaction.
     */
    @Override
    public void realmSet$app(int app) {
        this.app = app;
    }

    @Override
    public void realmSet$credit(long credit) {
        this.credit = credit;
    }

    @Override
    public void realmSet$guid(String guid) {
        this.guid = guid;
    }

    @Override
    public void realmSet$numCaisse(int numCaisse) {
        this.numCaisse = numCaisse;
    }

    @Override
    public void realmSet$order(String order) {
        this.order = order;
    }

    @Override
    public void realmSet$ready(long ready) {
        this.ready = ready;
    }

    @Override
    public void realmSet$remoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public void realmSet$state(int state) {
        this.state = state;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$synced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public void realmSet$time(long time) {
        this.time = time;
    }

    @Override
    public void realmSet$updated(boolean updated) {
        this.updated = updated;
    }

    @Override
    public void realmSet$zTicket(int zTicket) {
        this.zTicket = zTicket;
    }
}
