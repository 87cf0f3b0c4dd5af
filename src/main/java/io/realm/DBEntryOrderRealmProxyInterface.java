/*
 * Declares accessor pairs for a stored order entry: a guid, the order kept as one String, int
 * fields app, status, state, zTicket, numCaisse and remoteId, and the boolean flags updated and
 * synced.
 */
package io.realm;

public interface DBEntryOrderRealmProxyInterface {
    public String realmGet$guid();
    public void realmSet$guid(String value);
    public String realmGet$order();
    public void realmSet$order(String value);
    public int realmGet$app();
    public void realmSet$app(int value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public boolean realmGet$updated();
    public void realmSet$updated(boolean value);
    public int realmGet$state();
    public void realmSet$state(int value);
    /**
     * time, ready and credit are the only long fields; every other numeric field here is an int.
     */
    public long realmGet$time();
    public void realmSet$time(long value);
    public long realmGet$ready();
    public void realmSet$ready(long value);
    public long realmGet$credit();
    public void realmSet$credit(long value);
    public int realmGet$zTicket();
    public void realmSet$zTicket(int value);
    public int realmGet$numCaisse();
    public void realmSet$numCaisse(int value);
    public int realmGet$remoteId();
    public void realmSet$remoteId(int value);
    public boolean realmGet$synced();
    public void realmSet$synced(boolean value);
}
