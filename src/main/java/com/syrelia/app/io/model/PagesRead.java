/*
 * Records one reading session for a book, with the pages read, device class and OS, start and end
 * percentages and times, page range, counts of forward and backward page switches, banners and
 * interstitials shown, and a status string. It implements Parcelable so sessions can be passed
 * inside Android Intents or Bundles. writeToParcel flattens the fields, and the Parcel
 * constructor, reached through CREATOR, rebuilds them. Both sides work by position, so their
 * shared field order is the only contract between them.
 */
package com.syrelia.app.io.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PagesRead implements Parcelable {

    public static final String NOT_SYNCED = "not_synced";

    private String hash;
    private String bookID;
    private String pagesRead;
    private String deviceClass;
    private String deviceOS;
    /**
     * Percentages and timestamps are kept as strings exactly as passed in, with no parsing or
     * range check in this class.
     */
    private String percentStart;
    private String percentEnd;
    private String datetimeStart;
    private String datetimeEnd;
    private int pageStart;
    private int pageEnd;
    private int pageswitchesFwd;
    private int pageswitchesBwd;
    private int bannersShown;
    private int interstitials;
    /**
     * Status is stored as given and travels through the parcel as its last value.
     */
    private String status;


    /**
     * Sets every field from the arguments without checks. The String arguments may be null, since
     * Parcel writes and reads null strings.
     */
    public PagesRead(String hash, String bookID, String pagesRead, String deviceClass, String deviceOS, String percentStart, String percentEnd, String datetimeStart, String datetimeEnd, int pageStart, int pageEnd, int pageswitchesFwd, int pageswitchesBwd, int bannersShown, int interstitials, String status) {
        this.hash = hash;
        this.bookID = bookID;
        this.pagesRead = pagesRead;
        this.deviceClass = deviceClass;
        this.deviceOS = deviceOS;
        this.percentStart = percentStart;
        this.percentEnd = percentEnd;
        this.datetimeStart = datetimeStart;
        this.datetimeEnd = datetimeEnd;
        this.pageStart = pageStart;
        this.pageEnd = pageEnd;
        this.pageswitchesFwd = pageswitchesFwd;
        this.pageswitchesBwd = pageswitchesBwd;
        this.bannersShown = bannersShown;
        this.interstitials = interstitials;
        this.status = status;
    }

    /**
     * Must read in exactly the order writeToParcel writes: nine strings, then six ints, then
     * status. Reading an int where a string was written, or adding a field to only one side,
     * misaligns every later value.
     */
    public PagesRead(Parcel source) {
        this.hash = source.readString();
        this.bookID = source.readString();
        this.pagesRead = source.readString();
        this.deviceClass = source.readString();
        this.deviceOS = source.readString();
        this.percentStart = source.readString();
        this.percentEnd = source.readString();
        this.datetimeStart = source.readString();
        this.datetimeEnd = source.readString();
        this.pageStart = source.readInt();
        this.pageEnd = source.readInt();
        this.pageswitchesFwd = source.readInt();
        this.pageswitchesBwd = source.readInt();
        this.bannersShown = source.readInt();
        this.interstitials = source.readInt();
        this.status = source.readString();
    }

    @Override
    public String toString() {
        return "PagesRead{" +
                "hash='" + hash + '\'' +
                ", bookID='" + bookID + '\'' +
                ", pagesRead='" + pagesRead + '\'' +
                ", deviceClass='" + deviceClass + '\'' +
                ", deviceOS='" + deviceOS + '\'' +
                ", percentStart='" + percentStart + '\'' +
                ", percentEnd='" + percentEnd + '\'' +
                ", datetimeStart='" + datetimeStart + '\'' +
                ", datetimeEnd='" + datetimeEnd + '\'' +
                ", pageStart=" + pageStart +
                ", pageEnd=" + pageEnd +
                ", pageswitchesFwd=" + pageswitchesFwd +
                ", pageswitchesBwd=" + pageswitchesBwd +
                ", bannersShown=" + bannersShown +
                ", interstitials=" + interstitials +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Zero tells Android the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used. Fields go out as nine strings, then the six int positions
     * and counters, then status last, matching the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hash);
        dest.writeString(bookID);
        dest.writeString(pagesRead);
        dest.writeString(deviceClass);
        dest.writeString(deviceOS);
        dest.writeString(percentStart);
        dest.writeString(percentEnd);
        dest.writeString(datetimeStart);
        dest.writeString(datetimeEnd);
        dest.writeInt(pageStart);
        dest.writeInt(pageEnd);
        dest.writeInt(pageswitchesFwd);
        dest.writeInt(pageswitchesBwd);
        dest.writeInt(bannersShown);
        dest.writeInt(interstitials);
        dest.writeString(status);
    }

    /**
     * Android looks up this static field by name when unparceling. createFromParcel delegates to
     * the Parcel constructor, and newArray only allocates a null-filled array of the requested
     * size.
     */
    public static final Parcelable.Creator<PagesRead> CREATOR = new Creator<PagesRead>() {
        @Override
        public PagesRead createFromParcel(Parcel source) {
            return new PagesRead(source);
        }

        @Override
        public PagesRead[] newArray(int size) {
            return new PagesRead[size];
        }
    };

    public int getBannersShown() {
        return bannersShown;
    }

    public String getBookID() {
        return bookID;
    }

    public String getDatetimeEnd() {
        return datetimeEnd;
    }

    public String getDatetimeStart() {
        return datetimeStart;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getHash() {
        return hash;
    }

    public int getInterstitials() {
        return interstitials;
    }

    public int getPageEnd() {
        return pageEnd;
    }

    public int getPageStart() {
        return pageStart;
    }

    public String getPagesRead() {
        return pagesRead;
    }

    public int getPageswitchesBwd() {
        return pageswitchesBwd;
    }

    public int getPageswitchesFwd() {
        return pageswitchesFwd;
    }

    public String getPercentEnd() {
        return percentEnd;
    }

    public String getPercentStart() {
        return percentStart;
    }

    public String getStatus() {
        return status;
    }
}
