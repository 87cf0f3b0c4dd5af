/*
 * Declares getter and setter pairs for a client record's stored fields, each pair sharing one
 * type. Scalar fields use plain Java primitives or strings, while phones and addresses are
 * RealmList collections of Phone and Address, whose own interfaces each point back to a single
 * Client.
 */
package io.realm;

import com.fenrelia.digicaisse.realm.Address;
import com.fenrelia.digicaisse.realm.Phone;

public interface ClientRealmProxyInterface {
    public String realmGet$guid();
    public void realmSet$guid(String value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    /**
     * phones and addresses are the only collection-typed fields here, so only these accessors
     * return or take a RealmList instead of a single value.
     */
    public RealmList<Phone> realmGet$phones();
    public void realmSet$phones(RealmList<Phone> value);
    public RealmList<Address> realmGet$addresses();
    public void realmSet$addresses(RealmList<Address> value);
    public int realmGet$fidelityPoints();
    public void realmSet$fidelityPoints(int value);
    public long realmGet$fidelityPointsTime();
    public void realmSet$fidelityPointsTime(long value);
    public boolean realmGet$isPro();
    public void realmSet$isPro(boolean value);
    public String realmGet$lastOrderId();
    public void realmSet$lastOrderId(String value);
    public int realmGet$year();
    public void realmSet$year(int value);
    public int realmGet$month();
    public void realmSet$month(int value);
    public int realmGet$day();
    public void realmSet$day(int value);
    public int realmGet$birthdate();
    public void realmSet$birthdate(int value);
}
