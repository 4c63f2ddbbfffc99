/*
 * Base for field-keyed Parcel access. Each read returns the given default when seekToField cannot
 * find the field. The reads and writes go through the ParcelBuffer's parcel, so the receiver must
 * be a ParcelBuffer.
 */
package app.parcel;

import android.os.Parcelable;

public abstract class ParcelHelper {

    public abstract boolean seekToField(int fieldId);

    public int readInt(int defaultValue, int fieldId) {
        if (!seekToField(fieldId)) {
            return defaultValue;
        }
        return ((ParcelBuffer) this).parcel.readInt();
    }

    public <T extends Parcelable> T readParcelable(T defaultValue, int fieldId) {
        if (!seekToField(fieldId)) {
            return defaultValue;
        }
        return ((ParcelBuffer) this).parcel.readParcelable(ParcelBuffer.class.getClassLoader());
    }

    public static Class loadParcelizer(Class<? extends ParcelMarker> clazz) throws ClassNotFoundException {
        // For app.parcel.Foo, this loads app.parcel.FooParcelizer through Foo's class loader,
        // without running its static initializers.
        return Class.forName(String.format("%s.%sParcelizer", new Object[]{clazz.getPackage().getName(), clazz.getSimpleName()}), false, clazz.getClassLoader());
    }

    public abstract void writeFieldHeader(int fieldId);

    public abstract void writeFieldSize();

    public void writeInt(int value, int fieldId) {
        // The field's length stays zero until the next header or writeFieldSize patches it.
        writeFieldHeader(fieldId);
        ((ParcelBuffer) this).parcel.writeInt(value);
    }
}
