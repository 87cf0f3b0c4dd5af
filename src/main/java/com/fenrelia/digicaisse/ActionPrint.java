/*
 * Describes one print job: a printer address, USB and serial flags, and either a Ticket or a
 * Ticket2. execute hands the whole action to Printer.print, or posts MrepEvents.ActionFailed on
 * the Bus when no ticket is present.
 */
package com.fenrelia.digicaisse;

import com.fenrelia.digicaisse.basket.ItemSimple;

public class ActionPrint extends Action{

    public final boolean usbPrinter,serialPrinter;
    public final String  printerIP;
    public final Ticket  ticket;
    public final Ticket2 ticket2;

    public ActionPrint(final String printerIP,final boolean usbPrinter,final boolean serialPrinter,final Ticket ticket,
            final String errorTitle, final String errorMessage){
        super(errorTitle, errorMessage);
        // Three fixed addresses are replaced by ItemSimple.DEFAUKT_KITCHEN_IP. Any other value is
        // kept exactly as given.
        if (printerIP.equals("0.0.0.0") ||printerIP.equals("1.1.1.1") || printerIP.equals("2.2.2.2"))
            this.printerIP = ItemSimple.DEFAUKT_KITCHEN_IP;
        else
            this.printerIP = printerIP;
        this.usbPrinter       = usbPrinter;
        this.serialPrinter    = serialPrinter;
        this.ticket        = ticket;
        this.ticket2       = null;
    }

    public ActionPrint(final String printerIP,final boolean usbPrinter,final boolean serialPrinter,final Ticket2 ticket2,
            final String errorTitle, final String errorMessage){
        super(errorTitle, errorMessage);
        if (printerIP.equals("0.0.0.0") ||printerIP.equals("1.1.1.1") || printerIP.equals("2.2.2.2"))
            this.printerIP = ItemSimple.DEFAUKT_KITCHEN_IP;
        else
            this.printerIP = printerIP;
        this.usbPrinter       = usbPrinter;
        this.serialPrinter    = serialPrinter;
        // Each constructor fills only its own ticket kind and leaves the other null, so execute
        // sees at most one ticket.
        this.ticket        = null;
        this.ticket2       = ticket2;
    }

    @Override
    public void execute(){
        // Both tickets are null only when a constructor received a null ticket. The failure event
        // carries this action, and with it the error title and message.
        if (ticket == null && ticket2 == null)
            Bus.post(new MrepEvents.ActionFailed(this));
        else
            Printer.print(this);
    }
}
