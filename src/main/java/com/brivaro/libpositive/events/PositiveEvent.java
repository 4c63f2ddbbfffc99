/*
 * Base event passed between apps as a Parcel, holding an event type, a creation time in
 * milliseconds and two flags. Writing and reading keep a fixed order: type ordinal, timestamp,
 * forceStartPayment, then genericBool. Subclasses append their own fields after these, so the
 * write method and the parcel constructor must change together.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PositiveEvent implements Parcelable {
    /**
     * Each constant fixes three flags at declaration, showSplashScreen, hideWhenDone and
     * backgroundTask, which are read straight from the public fields. For example, REBOOT sets the
     * first two and AUTO_REBOOT sets none.
     */
    public enum EventType {
        AUTO_REC(false, true, false),
        AUTO_START(true, false, false),
        RUN_UPDATE(false, true, false),
        HEART_BEAT(false, true, true),
        BATCH_UPLOAD(false, true,false),
        RUN_TRANS(false, true,false),
        CANCEL_TRANS(false, true,false),
        CANCEL_TRANS2(false, true, false),
        QUERY_TRANS(false, true, true),
        REBOOT(true, true,false),
        RUN_TRANS_SILENT(false, true, true),
        AUTO_REBOOT(false, false,false),
        Z_REPORT(false, true, true),
        X_REPORT(false, true, true),
        HISTORY_REPORT(false, true,false),
        USER_ADMIN(false, true, true),
        CLEAR_DATABASE(false, true,false);

        public boolean showSplashScreen;
        public boolean hideWhenDone;
        public boolean backgroundTask;

        EventType(boolean showSplashScreen, boolean hideWhenDone,boolean backgroundTask) {
            this.showSplashScreen = showSplashScreen;
            this.hideWhenDone = hideWhenDone;
            this.backgroundTask = backgroundTask;
        }
    }

    /**
     * Rebuilds only the base class; a subclass needs its own creator so that its extra fields are
     * read back.
     */
    public final static Parcelable.Creator<PositiveEvent> CREATOR = new Parcelable.Creator<PositiveEvent> () {
        @Override
        public PositiveEvent createFromParcel(Parcel parcel) {
            return new PositiveEvent(parcel);
        }

        @Override
        public PositiveEvent[] newArray(int size) {
            return new PositiveEvent[size];
        }
    };

    /**
     * The type crosses a parcel as its ordinal, so reordering or inserting constants changes which
     * type an already written number means on the receiving side.
     */
    public EventType type;
    public long timestamp;
    public boolean forceStartPayment;

    /**
     * No constructor sets genericBool, so it starts false; only the setter or a parcel changes it.
     */
    public boolean genericBool;

    public PositiveEvent(EventType type) {
        this.type = type;
        // Local wall-clock time in milliseconds; an event rebuilt from a parcel keeps the sender's
        // value instead.
        this.timestamp = (new Date()).getTime();
        this.forceStartPayment = false;
    }

    public PositiveEvent(EventType type,  boolean forceStartPayment) {
        this.type = type;
        this.timestamp = (new Date()).getTime();
        this.forceStartPayment = forceStartPayment;
    }

    public PositiveEvent(Parcel parcel) {
        int typeOrdinal = parcel.readInt();
        // An ordinal at or beyond the enum's size leaves type null instead of failing, and the
        // remaining fields are still read in order.
        if(typeOrdinal < EventType.values().length) {
            this.type = EventType.values()[typeOrdinal];
        }
        this.timestamp = parcel.readLong();
        // Booleans travel as ints, and only 1 reads back as true.
        this.forceStartPayment = parcel.readInt() == 1;
        this.genericBool = parcel.readInt() == 1;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public EventType getType() {
        return this.type;
    }

    public boolean isForceStartPayment() {
        return forceStartPayment;
    }

    public boolean isGenericBool() {
        return genericBool;
    }

    public void setForceStartPayment(boolean forceStartPayment) {
        this.forceStartPayment = forceStartPayment;
    }

    public void setGenericBool(boolean genericBool) {
        this.genericBool = genericBool;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must mirror the parcel constructor. type must be non-null because its
        // ordinal is taken.
        parcel.writeInt(this.type.ordinal());
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.forceStartPayment ? 1:0);
        parcel.writeInt(this.genericBool ? 1:0);
    }
}
