/*
 * Ticket2 builds a printer byte stream step by step in the public bytes list: the constructor
 * writes initialisation, the code page and a blank line, and each later call appends text or a
 * command in call order. Text helpers pad lines to TICKET_WIDTH with spaces, dashes or hashes
 * before encoding them as Windows-1252. Header and footer are static and shared by every instance.
 * init must therefore run before addHeader or addFooter, whose isEmpty calls throw
 * NullPointerException while they are null.
 */
package com.fenrelia.digicaisse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Ticket2 {
	/**
	 * 'à' is outside the ASCII letters, so Joda treats it as literal text between the date and the
	 * time.
	 */
	private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy \u00e0 HH:mm");

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	/**
	 * Only values 0 to 2 are sent as alignment parameters. ALIGN_LEFT_RIGHT makes addNewLine pad
	 * the line with spaces instead.
	 */
	public static final int ALIGN_LEFT_RIGHT = 3;

	/**
	 * Line length in characters, used for padding and for the star and dash lines; AVAILABLE_WIDTH
	 * is only the truncation limit of formatMax.
	 */
	protected final int TICKET_WIDTH;
	protected final int AVAILABLE_WIDTH;

	private static String TICKET_HEADER;
	private static String TICKET_FOOTER;

	public final List<Integer> bytes  = new ArrayList<>();
	/**
	 * Scratch buffer reused by blankLine.
	 */
	private final StringBuilder builder = new StringBuilder(1024);

	private final String LINE_OF_DASHES;
	private final String LINE_OF_STARS;

	public static void init(String ticketHeader, String ticketFooter) {
		TICKET_HEADER = ticketHeader.trim();
		TICKET_FOOTER = ticketFooter.trim();
	}

	public Ticket2(int customLineLength, int maxSize) {

		this.TICKET_WIDTH  = customLineLength;
		this.AVAILABLE_WIDTH = maxSize;
		// new char[n] holds n '\0' characters, each replaced by a dash, so a length of 5 gives
		// "-----\n". A negative length throws NegativeArraySizeException.
		this.LINE_OF_DASHES = new String(new char[customLineLength]).replace("\0", "-") + "\n";
		this.LINE_OF_STARS = new String(new char[customLineLength]).replace("\0", "#") + "\n";


		// INIT
		bytes.add(Integer.valueOf(27));
		bytes.add(Integer.valueOf(64));

		// SET_CODEPAGE_TABLE
		bytes.add(Integer.valueOf(27));
		bytes.add(Integer.valueOf(116));
		bytes.add(Integer.valueOf(16));

		try {
			byte[] query2 = "                                                  \n".getBytes("Windows-1252");
			for (byte n : query2) {
				bytes.add(Integer.valueOf(n));
			}
		} catch (UnsupportedEncodingException e) {}
	}

	/**
	 * Zero or negative numLines appends nothing.
	 */
	public void blankLine(final int numLines) {
		builder.setLength(0);
		for (int i = 0; i < numLines; ++i) {
			builder.append('\n');
		}
		append(builder.toString());
	}

	public void addNewLine(final String format, final Object... args)
	{
		// -1 sends no alignment command, so the printer keeps whatever alignment is current.
		addNewLine(-1, format, args);
	}

	public void addNewLine(final int alignment, final String format, final Object... args)
	{
		if (alignment == ALIGN_LEFT_RIGHT)
		{
			// The format string is the left text and args[0] the right text. It must be a String,
			// or a ClassCastException follows; an empty args array throws
			// ArrayIndexOutOfBoundsException.
			alignLeftRight(format, (String) args[0]);
		}
		else
		{
			if (alignment != -1)
			{
				// align
				bytes.add(Integer.valueOf(27));
				bytes.add(Integer.valueOf(97));
				bytes.add(Integer.valueOf(alignment));
			}

			// Without arguments the text is used as is, so a '%' in it is not treated as a format
			// sequence.
			if (args == null || args.length == 0)
			{
				append(format + "\n");
			}
			else
			{
				append(String.format(format, args) + "\n");
			}

			// Resets to left (0) rather than to the previous alignment.
			if (alignment != -1)
			{
				// align LEFT
				bytes.add(Integer.valueOf(27));
				bytes.add(Integer.valueOf(97));
				bytes.add(0);
			}
		}
	}

	/**
	 * Adds no line break and no reset, so the caller supplies the newline and the alignment stays
	 * in effect for later text.
	 */
	public void align(final int alignment, final String message) {
		// align
		bytes.add(Integer.valueOf(27));
		bytes.add(Integer.valueOf(97));
		bytes.add(Integer.valueOf(alignment));

		append(message);
	}

	public void centerWithDashes(final String message) {
		Log.msg("centerWithDashes:", message);
		// With width 32 and a 10-character message: (32-10-2)/2 = 10, and the line has
		// 10+1+10+1+10 = 32 characters. An odd remainder drops one dash, and a message at least as
		// long as TICKET_WIDTH makes the count negative and throws.
		final int numDashes = (TICKET_WIDTH - message.length() - 2) / 2;
		final String halfDashes = new String(new char[numDashes]).replace("\0", "-");
		append(String.format("%s %s %s\n", halfDashes, message, halfDashes));
	}

	/*
	 * Centre un texte avec au moins un espace à gauche et un autre à droite
	 */
	public void centerWithSpaces(final String message) {
		Log.msg("----\nzzz: message.length", message.length());
		Log.msg("zzz: TICKET_WIDTH", TICKET_WIDTH);

		// A quarter of the free space goes on the left. With width 32 and a 12-character message,
		// numSpace1 = 5 and 5*4+12 = 32, so numSpace2 = 5 and the line is 22 characters. With
		// fewer than 4 free characters, the message is printed alone.
		int numSpace1 = (TICKET_WIDTH - message.length()) / 4;
		Log.msg("zzz: numSpace1", numSpace1);

		// <= 0 si message trop long
		if (numSpace1 > 0) {
			Log.msg("zzz: numSpace1 * 4 + message.length()", (numSpace1 * 4 + message.length()));

			// When numSpace1 > 0, this formula is always at least 1, so the "%Ns" width never
			// becomes zero.
			int numSpace2 = ((numSpace1 * 4 + message.length()) == TICKET_WIDTH) ? numSpace1 : (TICKET_WIDTH - (numSpace1 * 2 + message.length())) / 2;
			Log.msg("nzzz: numSpace2", numSpace2);
			Log.msg("zzz", numSpace1 + numSpace2 + message.length());
			append(String.format("%" + numSpace1 + "s%s%" + numSpace2 + "s\n", "", message, ""));
		} else {
			append(message + "\n");
		}
	}
	
	private void alignLeftRight(final String message1, final String message2) {
		Log.msg("alignLeftRight:", message1, message2);

		// If the texts fill or exceed the width, they are joined with no space and the line can be
		// longer than TICKET_WIDTH.
		final int numSpace = TICKET_WIDTH - message1.length() - message2.length();
		if (numSpace > 0) {
			append(String.format("%s%" + numSpace + "s%s\n", message1, "", message2));
		} else {
			append(String.format("%s%s\n", message1, message2));
		}
	}


	public String formatMax(final String message) {
		Log.msg("formatMax:", message);
		// Returns a string and writes nothing: with AVAILABLE_WIDTH 20, a 25-character message
		// keeps its first 20 characters.
		return (message.length() > AVAILABLE_WIDTH) ? message.substring(0, AVAILABLE_WIDTH) : message;
	}

	public void addHeader() {
		Log.msg("addHeader");
		if (!TICKET_HEADER.isEmpty()) {
            // Prints the header at double height (size value 1), then restores normal size. The
            // first of the two blank lines ends the header line, and centre alignment stays active
            // afterwards.
            setTextSize(1, 2);
            align(Ticket2.ALIGN_CENTER, TICKET_HEADER);
            setTextSize(1, 1);
            blankLine(2);
		}
	}

	public void addFooter() {
		Log.msg("addFooter");
		if (!TICKET_FOOTER.isEmpty()) {
			blankLine(1);
			align(ALIGN_CENTER, TICKET_FOOTER);
			blankLine(2);
		}
	}

	public void addLineOfStars() {
		Log.msg("addLineOfStars");
		append(LINE_OF_STARS);
	}

	public void addLineOfDashes() {
		Log.msg("addLineOfDashes");
		append(LINE_OF_DASHES);
	}

	/**
	 * Unlike Ticket, no line feeds are added before the cut.
	 */
	public void cut() {
		Log.msg("cut");
		// PAPER_CUT
		bytes.add(Integer.valueOf(29));
		bytes.add(Integer.valueOf(86));
		bytes.add(Integer.valueOf(0));
	}

	public void openCashDrawer() {
		Log.msg("openCashDrawer");
		// DRAWER_OPEN
		bytes.add(Integer.valueOf(27));
		bytes.add(Integer.valueOf(112));
		bytes.add(Integer.valueOf(0));
		bytes.add(Integer.valueOf(50));
		bytes.add(Integer.valueOf(250));
	}

	public void setBoldText(boolean bold) {
		Log.msg("setBoldText");
		// SELECT_FONT_MODE
		bytes.add(Integer.valueOf(27));
		bytes.add(Integer.valueOf(69));
		bytes.add(Integer.valueOf(bold ? 1 : 0));
	}

	public void setTextSize(int widthPrintTimes, int heightPrintTimes) {
		Log.msg("setTextSize", widthPrintTimes, heightPrintTimes);
		bytes.add(Integer.valueOf(29));
		bytes.add(Integer.valueOf(33));
		// Same nibble formula as Ticket: (1,2) gives 1 and (2,2) gives 17.
		bytes.add(Integer.valueOf(( (widthPrintTimes - 1) << 4 ) | (heightPrintTimes - 1)));
	}

	public void setReversedText(boolean reversed) {
		Log.msg("setReversedText");
		// REVERSED_TEXT_MODE
		bytes.add(Integer.valueOf(29));
		bytes.add(Integer.valueOf(66));
		bytes.add(Integer.valueOf(reversed ? 1 : 0));
	}

	/**
	 * Each byte is stored as a signed int, so characters at or above 0x80 become negative values.
	 */
	public void append(final String str) {
		int i;
		Log.msg("appending " + str);
		try {
			byte[] query2 = str.getBytes("Windows-1252");
			for (byte n: query2) {
				i = n;
				bytes.add(i);
			}
		} catch (UnsupportedEncodingException e) {}
	}

	/**
	 * Inserted bytes land ahead of the constructor's initialisation commands, and each insertion
	 * shifts the whole list.
	 */
	public void prepend(final String str) {
		int i;
		int pos = 0;
		Log.msg("prepending " + str);
		try {
			byte[] query2 = str.getBytes("Windows-1252");
			for (byte n: query2) {
				i = n;
				// keep the string's byte order at the start of the list
				bytes.add(pos++, i);
			}
		} catch (UnsupportedEncodingException e) {}
	}

	public void append(final Ticket2 ticket) {
		// Copies the other ticket's complete list, including its initialisation and leading blank
		// line, so the printer is reinitialised partway through the stream.
		bytes.addAll(ticket.bytes);
	}

}
