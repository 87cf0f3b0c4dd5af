/*
 * Holds a local id, an order and a device name, so that a kitchen-ticket print can run later, e.g.
 * when posted to a handler. When run, it passes the three values unchanged to
 * FragmentBasketOrderTicketsCallback._lambda$onSuccess$0.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.Order;

class KitchenTicketTask implements Runnable {
    private final String deviceName;
    private final int idLocal;
    private final Order order;

    KitchenTicketTask(int idLocal, Order order, String deviceName) {
        this.idLocal = idLocal;
        this.order = order;
        this.deviceName = deviceName;
    }

    public void run() {
        FragmentBasketOrderTicketsCallback._lambda$onSuccess$0(this.idLocal, this.order, this.deviceName);
    }
}
