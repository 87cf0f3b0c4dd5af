/*
 * Declares the accessor pairs through which an address record's fields are read and written, one
 * realmGet$ and one realmSet$ per field with matching types. An implementing class supplies the
 * bodies, as PermissionChange does for its own interface, where each getter returns the field and
 * each setter assigns it.
 */
package io.realm;

import com.fenrelia.digicaisse.realm.Client;

public interface AddressRealmProxyInterface {
    public String realmGet$extra();
    public void realmSet$extra(String value);
    public String realmGet$company();
    public void realmSet$company(String value);
    public String realmGet$main();
    public void realmSet$main(String value);
    public String realmGet$building();
    public void realmSet$building(String value);
    public String realmGet$zipcode();
    public void realmSet$zipcode(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$level();
    public void realmSet$level(String value);
    public String realmGet$interphone();
    public void realmSet$interphone(String value);
    public String realmGet$flatNumber();
    public void realmSet$flatNumber(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public String realmGet$entryCode();
    public void realmSet$entryCode(String value);
    public String realmGet$stairs();
    public void realmSet$stairs(String value);
    /**
     * Links the address to one Client rather than a list, while Client keeps a RealmList of
     * Address.
     */
    public Client realmGet$client();
    public void realmSet$client(Client value);
    public String realmGet$guid();
    public void realmSet$guid(String value);
}
