/*
 * Stores scanned meal vouchers in the ticket_resto table and passes them between Android
 * components as Parcelables. parse builds a voucher from its number string by reading fixed
 * character positions. The type code it extracts selects both the long and the short label.
 * Writing and reading the Parcel use the same field order, so any new field must be added at the
 * same place in both.
 */
package com.fenrelia.digicaisse.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.fenrelia.digicaisse.Price;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "ticket_resto")
public class TicketResto implements Parcelable {

    public static final int CHEQUE_DEJEUNER = 1;
    public static final int TICKET_RESTAURANT = 2;
    public static final int CHEQUE_DE_TABLE = 3;
    public static final int CHEQUE_RESTAURANT = 4;

    public static final String ID_FIELD = "id";
    public static final String NUM_FIELD = "num";
    public static final String TYPE_FIELD = "type";
    public static final String AMOUNT_FIELD = "amount";
    public static final String VALIDITY_YEAR_FIELD = "validity_year";
    public static final String DATE_CREATED_FIELD = "date_created";

    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    public int id;

    @DatabaseField(columnName = NUM_FIELD)
    public String num;

    @DatabaseField(columnName = TYPE_FIELD)
    public int type;

    @DatabaseField(columnName = AMOUNT_FIELD)
    public long amount;

    @DatabaseField(columnName = VALIDITY_YEAR_FIELD)
    public int validityYear;

    @DatabaseField(columnName = DATE_CREATED_FIELD)
    public int dateCreated;

    public TicketResto() {
        // Required by OrmLite
    }

    public TicketResto(String num, int type, long amount, int validityYear, int dateCreated) {
        this.num = num;
        this.type = type;
        this.amount = amount;
        this.validityYear = validityYear;
        this.dateCreated = dateCreated;
    }

    public String getType() {
        return getType(type);
    }

    /**
     * Type 1 and any unknown code both fall back to the Chèque Déjeuner label. getTypeShort falls
     * back the same way to CD.
     */
    public static String getType(int type) {
        switch (type) {
            case TICKET_RESTAURANT: return "Ticket Restaurant";
            case CHEQUE_DE_TABLE: return "Chèque de Table";
            case CHEQUE_RESTAURANT: return "Chèque Restaurant";
        }
        return "Chèque Déjeuner";
    }

    /**
     * Needs a string of at least 24 characters, or substring throws. Characters 11-13 and 14-15
     * are joined with a dot to form the amount passed to Price.get. Character 16 is the type code,
     * and the single digit at index 23 is added to 2010 to give the validity year.
     */
    public static TicketResto parse(String num) {
        String amountEurosStr = num.substring(11, 14);
        String amountCentsStr = num.substring(14, 16);
        long amount = Price.get(amountEurosStr + "." + amountCentsStr);
        int type = Integer.parseInt(num.substring(16, 17));
        int validityYear = 2010 + Integer.parseInt(num.substring(23, 24));
        // dateCreated is the start of the current local day in seconds since the epoch, narrowed
        // to int. All vouchers parsed on the same day therefore share one value.
        DateTime now = new DateTime().toLocalDate().toDateTimeAtStartOfDay();
        int dateCreated = (int) (now.getMillis() / 1000);
        return new TicketResto(num, type, amount, validityYear, dateCreated);
    }

    public String getTypeShort() {
        switch (type) {
            case TICKET_RESTAURANT: return "TR";
            case CHEQUE_DE_TABLE: return "CDT";
            case CHEQUE_RESTAURANT: return "CR";
        }
        return "CD";
    }

    public static final Parcelable.Creator<TicketResto> CREATOR
            = new Parcelable.Creator<TicketResto>() {

        @Override
        public TicketResto createFromParcel(Parcel in) {
            // Reads fields in exactly the order writeToParcel wrote them, starting with id.
            TicketResto stock = new TicketResto();
            stock.id = in.readInt();
            stock.num = in.readString();
            stock.type = in.readInt();
            stock.amount = in.readLong();
            stock.validityYear = in.readInt();
            stock.dateCreated = in.readInt();
            return stock;
        }

        @Override
        public TicketResto[] newArray(int size) {
            return new TicketResto[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(num);
        out.writeInt(type);
        out.writeLong(amount);
        out.writeInt(validityYear);
        out.writeInt(dateCreated);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
