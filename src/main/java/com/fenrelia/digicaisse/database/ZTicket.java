/*
 * Stores one summary record in the ztickets table through OrmLite and passes it between Android
 * components as a Parcelable. The record holds the opening and closing user and time, totals,
 * amounts under several payment columns, petty cash before and after, an app number, and two text
 * columns. The Parcel constructor and writeToParcel must stay in step field by field. Parcel data
 * carries no names, so a mismatch shifts every later value.
 */
package com.fenrelia.digicaisse.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ztickets")
public class ZTicket implements Parcelable {

    public static final String NUMBER_FIELD = "number";
    public static final String OPENED_BY_FIELD = "opened_by";
    public static final String OPENED_AT_FIELD = "opened_at";
    public static final String CLOSED_BY_FIELD = "closed_by";
    public static final String CLOSED_AT_FIELD = "closed_at";
    public static final String TOTAL_TTC_FIELD = "total_ttc";
    public static final String TOTAl_VAT_TO_PAY_FIELD = "total_vat_to_pay";
    public static final String TOTAL_BY_VAT_FIELD = "total_by_vat";
    public static final String CB_FIELD = "cb";
    public static final String TR_FIELD = "tr";
    public static final String AVOIR_FIELD = "avoir";
    public static final String CHECK_FIELD = "check";
    public static final String CASH_FIELD = "cash";
    public static final String CA_BY_EMPLOYEE_FIELD = "ca_by_employee";
    public static final String PETTY_CASH_BEFORE_FIELD = "petty_cash_before";
    public static final String PETTY_CASH_AFTER_FIELD = "petty_cash_after";
    public static final String APP_FIELD = "app";

    /**
     * Marked id = true without generatedId, so OrmLite does not assign a value. The caller must
     * set a unique number before creating the row.
     */
    @DatabaseField(id = true, columnName = NUMBER_FIELD)
    public int number;

    @DatabaseField(columnName = OPENED_BY_FIELD)
    public String openedBy;

    @DatabaseField(columnName = OPENED_AT_FIELD)
    public long openedAt;

    @DatabaseField(columnName = CLOSED_BY_FIELD)
    public String closedBy;

    @DatabaseField(columnName = CLOSED_AT_FIELD)
    public long closedAt;

    @DatabaseField(columnName = TOTAL_TTC_FIELD)
    public long totalTTC;

    @DatabaseField(columnName = TOTAl_VAT_TO_PAY_FIELD)
    public long totalVATToPay;

    /**
     * Stored as plain text; this class never interprets its content.
     */
    @DatabaseField(columnName = TOTAL_BY_VAT_FIELD)
    public String totalByVAT;

    @DatabaseField(columnName = CASH_FIELD)
    public long cash;

    @DatabaseField(columnName = CB_FIELD)
    public long cb;

    @DatabaseField(columnName = TR_FIELD)
    public long tr;

    @DatabaseField(columnName = AVOIR_FIELD)
    public long avoir;

    @DatabaseField(columnName = CHECK_FIELD)
    public long check;

    @DatabaseField(columnName = CA_BY_EMPLOYEE_FIELD)
    public String CAByEmployee;

    @DatabaseField(columnName = PETTY_CASH_BEFORE_FIELD)
    public long pettyCashBefore;

    @DatabaseField(columnName = PETTY_CASH_AFTER_FIELD)
    public long pettyCashAfter;

    @DatabaseField(columnName = APP_FIELD)
    public int app;

    public ZTicket() {
        // Required by OrmLite
    }

    /**
     * Reads all seventeen fields in the exact order writeToParcel writes them. Null strings come
     * back as null.
     */
    protected ZTicket(Parcel in) {
        number = in.readInt();
        openedBy = in.readString();
        openedAt = in.readLong();
        closedBy = in.readString();
        closedAt = in.readLong();
        totalTTC = in.readLong();
        totalVATToPay = in.readLong();
        totalByVAT = in.readString();
        cash = in.readLong();
        cb = in.readLong();
        tr = in.readLong();
        avoir = in.readLong();
        check = in.readLong();
        CAByEmployee = in.readString();
        pettyCashBefore = in.readLong();
        pettyCashAfter = in.readLong();
        app = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // cash is written before cb even though CASH_FIELD is declared after CHECK_FIELD. The
        // Parcel constructor follows this field order, not the order of the constants.
        dest.writeInt(number);
        dest.writeString(openedBy);
        dest.writeLong(openedAt);
        dest.writeString(closedBy);
        dest.writeLong(closedAt);
        dest.writeLong(totalTTC);
        dest.writeLong(totalVATToPay);
        dest.writeString(totalByVAT);
        dest.writeLong(cash);
        dest.writeLong(cb);
        dest.writeLong(tr);
        dest.writeLong(avoir);
        dest.writeLong(check);
        dest.writeString(CAByEmployee);
        dest.writeLong(pettyCashBefore);
        dest.writeLong(pettyCashAfter);
        dest.writeInt(app);
    }

    /**
     * Android uses this to rebuild instances and arrays. It delegates to the protected Parcel
     * constructor, so every unparcelling path uses the same reading sequence.
     */
    public static final Creator<ZTicket> CREATOR = new Creator<ZTicket>() {
        @Override
        public ZTicket createFromParcel(Parcel in) {
            return new ZTicket(in);
        }

        @Override
        public ZTicket[] newArray(int size) {
            return new ZTicket[size];
        }
    };
}
