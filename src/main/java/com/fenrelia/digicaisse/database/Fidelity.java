/*
 * Maps one loyalty record of the fidelity table: a QR code string and two point counters tied to
 * one client.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "fidelity")
public class Fidelity {

    public static final String ID_FIELD = "id";
    public static final String QRCODE_FIELD = "qrcode";
    public static final String POINTS_FIELD = "points";
    public static final String POINTS2_FIELD = "points2";
    public static final String CLIENT_FIELD = "client_id";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    @DatabaseField(columnName = QRCODE_FIELD)
    public String qrcode;

    @DatabaseField(columnName = POINTS_FIELD)
    public int numPoints;

    @DatabaseField(columnName = POINTS2_FIELD)
    public int numPoints2;

    /**
     * Only the client's id is stored in client_id, and foreignAutoRefresh reloads the full Client
     * on read; canBeNull=false rejects saving without a client. DBHelper's getAllColumns skips
     * foreign fields, so upgrades never add this column.
     */
    @DatabaseField(columnName = CLIENT_FIELD, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    public Client client;

    /**
     * Constructor
     */
    public Fidelity() {
        super();
    }

    /**
     * Constructor
     */
    public Fidelity(String qrcode, Client client) {
        super();
        this.qrcode = qrcode;
        this.numPoints = 0;
        this.numPoints2 = 0;
        this.client = client;
    }


}
