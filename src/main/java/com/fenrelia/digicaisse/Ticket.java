/*
 * Ticket pairs a list of printer command values with a jsoup Element that mirrors the ticket for
 * on-screen display. Ticket.Builder collects PrinterCommand entries in call order, and build()
 * turns them into both outputs in one pass. A lone command with empty content and openDrawer set
 * produces only a drawer pulse and an empty body. Any other set of commands is printed with
 * per-command alignment, mode and size. It is framed by a blank line at the start and a formatting
 * reset at the end.
 */
package com.fenrelia.digicaisse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

// classe qui contient la liste des commandes ESC et l'affichage 'simulé' du ticket
public class Ticket {
    /**
     * Shared by all builders, and incremented only by full-ticket builds, never by drawer-only
     * ones.
     */
    static int count = 0;
    /**
     * Text bytes are stored as signed Java bytes, so characters at or above 0x80 appear as values
     * from -128 to -1.
     */
    public final List<Integer> forESCPrinter;
    /**
     * Body of a fresh jsoup shell document; its children are text nodes carrying formatting
     * attributes, plus <image> and <cut /> markers.
     */
    public final Element forDisplay;

    public Ticket(List<Integer> forESCPrinter, Element forDisplay) {
        this.forESCPrinter = forESCPrinter;
        this.forDisplay = forDisplay;
    }

    public static class Builder {
        /**
         * List order is print order; build() reads it without clearing it, so calling build()
         * twice repeats every command.
         */
        private final List<PrinterCommand> printerCommands = new ArrayList<>();

        public Builder add(PrinterCommand printerCommand) {
            printerCommands.add(printerCommand);
            return this;
        }

        public Ticket build() {
            Ticket ticket;

            List<Integer> forESCPrinter = new ArrayList<>();
            // Needs exactly one command. A drawer command accompanied by any other command, and an
            // empty builder, both take the full path instead; the empty builder yields only the
            // start and reset sequences with an empty body.
            if (printerCommands.size() == 1 && printerCommands.get(0).content.isEmpty() && printerCommands.get(0).openDrawer) {
                // OPEN DRAWER
                forESCPrinter.add(Integer.valueOf(27));
                forESCPrinter.add(Integer.valueOf(64));

                forESCPrinter.add(Integer.valueOf(27));
                forESCPrinter.add(Integer.valueOf(116));
                forESCPrinter.add(Integer.valueOf(16));

                try {
                    // A single space followed by a carriage return is printed before the drawer
                    // pulse.
                    byte[] query2 = " ".getBytes("Windows-1252");
                    for (byte n: query2) {
                        forESCPrinter.add(Integer.valueOf(n));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                forESCPrinter.add(Integer.valueOf(13));

                // DRAWER_OPEN
                forESCPrinter.add(Integer.valueOf(27));
                // Same five values as the openDrawer step in the full-ticket path.
                forESCPrinter.add(Integer.valueOf(112));
                forESCPrinter.add(Integer.valueOf(0));
                forESCPrinter.add(Integer.valueOf(50));
                forESCPrinter.add(Integer.valueOf(250));

                // Empty body, so the display shows nothing for a drawer-only ticket.
                Element body = Document.createShell("").body();
                ticket = new Ticket(forESCPrinter, body);
            } else {
                // INIT
                forESCPrinter.add(Integer.valueOf(27));
                forESCPrinter.add(Integer.valueOf(64));

                // SET_CODEPAGE_TABLE
                forESCPrinter.add(Integer.valueOf(27));
                forESCPrinter.add(Integer.valueOf(116));
                forESCPrinter.add(Integer.valueOf(16));

                Element body = Document.createShell("").body();
                TextNode node = null;

                try {
                    // Leading line of spaces ended by a line feed; it has no counterpart in the
                    // display body.
                    byte[] query2 = "                                                  \n".getBytes("Windows-1252");
                    for (byte n: query2) {
                        forESCPrinter.add(Integer.valueOf(n));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                for (PrinterCommand cmd : printerCommands) {
                    // PRINT
                    node = new TextNode(cmd.content, "");
                    // Formatting is stored as string attributes on the node, so the display reads
                    // the same values that are sent to the printer.
                    node.attr("alignment", String.valueOf(cmd.alignment));

                    // ALIGN
                    forESCPrinter.add(Integer.valueOf(27));
                    forESCPrinter.add(Integer.valueOf(97));
                    // The alignment value is passed unchanged as the parameter of the alignment
                    // command.
                    forESCPrinter.add(Integer.valueOf(cmd.alignment));


                    // An idImage of 0 means no image. Otherwise the <image> marker is appended
                    // before this command's text node, so it shows above the text.
                    if (cmd.idImage != 0) {
                        body.append("<image>" + cmd.idImage + "</image>");
                    }

                    // UNDERLINE
                    node.attr("underline", String.valueOf(cmd.underline));

                    // BOLD
                    node.attr("bold", String.valueOf(cmd.bold));

                    // SELECT_PRINT_MODE(mode)
                    forESCPrinter.add(Integer.valueOf(27));
                    forESCPrinter.add(Integer.valueOf(33));
                    // With 0/1 flags, bold goes to bit 3 and underline to bit 7; bold=1 and
                    // underline=1 give 8|128 = 136. Shift binds tighter than OR, so no parentheses
                    // are needed.
                    forESCPrinter.add(Integer.valueOf(cmd.bold << 3 | cmd.underline << 7));

                    // TEXT_WIDTH_HEIGHT
                    node.attr("textWidth", String.valueOf(cmd.textWidth));
                    node.attr("textHeight", String.valueOf(cmd.textHeight));

                    forESCPrinter.add(Integer.valueOf(29));
                    forESCPrinter.add(Integer.valueOf(33));
                    // Width minus one fills the high nibble and height minus one the low nibble:
                    // width 2, height 1 gives (1<<4)|0 = 16. A factor of 0 makes the value
                    // negative.
                    forESCPrinter.add(Integer.valueOf((cmd.textWidth - 1) << 4 | cmd.textHeight - 1));

                    try {
                        // Characters outside Windows-1252 are encoded as '?', the default
                        // replacement of String.getBytes.
                        byte[] query2 = cmd.content.getBytes("Windows-1252");
                        for (byte n: query2) {
                            forESCPrinter.add(Integer.valueOf(n));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Carriage return ends this command's printed line.
                    forESCPrinter.add(Integer.valueOf(13));

                    body.appendChild(node);

                    // When cut is set, four line feeds precede the cut command, and <cut /> marks
                    // the spot in the display.
                    if (cmd.cut) {
                        body.append("<cut />");
                        // PAPER_CUT
                        try {
                            byte[] query2 = "\n\n\n\n".getBytes("Windows-1252");
                            for (byte n: query2) {
                                forESCPrinter.add(Integer.valueOf(n));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        forESCPrinter.add(Integer.valueOf(29));
                        forESCPrinter.add(Integer.valueOf(86));
                        forESCPrinter.add(Integer.valueOf(0));
                    }


                    // Checked after the cut, so a command with both flags cuts first and then
                    // pulses the drawer.
                    if (cmd.openDrawer) {
                        // DRAWER_OPEN
                        forESCPrinter.add(Integer.valueOf(27));
                        forESCPrinter.add(Integer.valueOf(112));
                        forESCPrinter.add(Integer.valueOf(0));
                        forESCPrinter.add(Integer.valueOf(50));
                        forESCPrinter.add(Integer.valueOf(250));
                    }

                }

                // ALIGN
                forESCPrinter.add(Integer.valueOf(27));
                forESCPrinter.add(Integer.valueOf(97));
                forESCPrinter.add(Integer.valueOf(1));

                // SELECT_PRINT_MODE(mode)
                forESCPrinter.add(Integer.valueOf(27));
                forESCPrinter.add(Integer.valueOf(33));
                forESCPrinter.add(Integer.valueOf(0));

                // TEXT_WIDTH_HEIGHT
                forESCPrinter.add(Integer.valueOf(29));
                forESCPrinter.add(Integer.valueOf(33));
                forESCPrinter.add(Integer.valueOf(0));


                try {
                    byte[] query2 = "                                                  \n".getBytes("Windows-1252");
                    for (byte n: query2) {
                        forESCPrinter.add(Integer.valueOf(n));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                forESCPrinter.add(Integer.valueOf(13));

                // Counts only tickets built through this full path.
                count++;

                ticket = new Ticket(forESCPrinter, body);
            }

            return ticket;
        }
    }
}
