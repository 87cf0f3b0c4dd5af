/*
 * Realm model for one price set for a client. The key is a client id, an item id string and a flag
 * for menus. Unlike the ORMLite classes in this package, it is stored through Realm with private
 * fields and getters and setters.
 */
package com.fenrelia.digicaisse.database;

import io.realm.RealmObject;
import io.realm.annotations.Required;

/** Price of an item or menu for a specific client */
public class ClientPrices extends RealmObject {

    private int clientId;
    @Required private String itemId;
    private boolean isMenu;
    /**
     * Held as a long, like the price columns of CardItem and CardOptionChoice.
     */
    private long price;

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public boolean getIsMenu() {
        return isMenu;
    }

    public void setIsMenu(boolean isMenu) {
        this.isMenu = isMenu;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }
}
