/*
 * Empty marker interface; loadParcelizer accepts only classes that implement it.
 */
package app.parcel;

public interface ParcelMarker {
}
