/*
 * Describes a file both as a row of the files table and as a Parcelable passed between Android
 * components. Only path, a non-generated primary key, and timestamp are stored in the database;
 * filename, directory, url and filesize travel only through the parcel, so a FileInfo read from
 * the table has them null or 0.
 */
package com.fenrelia.digicaisse.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * File representation
 */
@DatabaseTable(tableName = "files")
public class FileInfo implements Parcelable {

    public static final String PATH_FIELD = "path";
    public static final String TIMESTAMP_FIELD = "timestamp";

    public String filename;
    public String directory;
    public String url;
    public int filesize;

    @DatabaseField(columnName = PATH_FIELD, id = true)
    public String path;

    @DatabaseField(columnName = TIMESTAMP_FIELD)
    public long timestamp;

    /**
     * Constructor
     */
    public FileInfo() {
        super();
    }

    /**
     * Constructor
     *
     * @param filename  filename
     * @param directory local directory of the file
     * @param path      file path
     * @param filesize  file size
     * @param timestamp timestamp
     */
    public FileInfo(String filename, String directory, String path, int filesize, long timestamp) {
        // url is not a parameter here and stays null until set directly.
        super();
        this.filename = filename;
        this.directory = directory;
        this.filesize = filesize;
        this.path = path;
        this.timestamp = timestamp;
    }

    /**
     * Constructor
     *
     * @param in parcel data
     */
    private FileInfo(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them (filename, directory,
        // url, filesize, path, timestamp); reordering either side shifts every later value.
        filename = in.readString();
        directory = in.readString();
        url = in.readString();
        filesize = in.readInt();
        path = in.readString();
        timestamp = in.readLong();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(filename);
        out.writeString(directory);
        out.writeString(url);
        out.writeInt(filesize);
        out.writeString(path);
        out.writeLong(timestamp);
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild single instances and typed
     * arrays.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {

        /**
         * {@inheritDoc}.
         */
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        /**
         * {@inheritDoc}.
         */
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

}
