/*
 * Getter and setter pairs for a phone entry's type, number and guid strings, plus a Client
 * reference.
 */
package io.realm;

import com.fenrelia.digicaisse.realm.Client;

public interface PhoneRealmProxyInterface {
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$number();
    public void realmSet$number(String value);
    public Client realmGet$client();
    public void realmSet$client(Client value);
    public String realmGet$guid();
    public void realmSet$guid(String value);
}
