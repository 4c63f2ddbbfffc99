/*
 * Reads and writes fields in a Parcel, each framed as a length int, a field id int and the
 * payload, with the length covering the header too. Writing opens a field with writeFieldHeader
 * and patches its length when the next header is written or writeFieldSize is called, so
 * writeFieldSize must follow the last field. Reading scans forward from readPosition, which only
 * grows, so fields must be sought in the order they were written.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public class ParcelBuffer extends ParcelHelper {

    public final Parcel parcel;

    public final int endPosition;
    public final int startPosition;

    public int currentField;
    public final SparseIntArray fieldPositions;
    public int readPosition;

    public final String name;

    public ParcelBuffer(Parcel parcel, int startPosition, int endPosition, String name) {
        fieldPositions = new SparseIntArray();
        currentField = -1;
        readPosition = 0;

        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        readPosition = startPosition;
        this.name = name;
    }

    @Override
    public boolean seekToField(int fieldId) {
        int fieldDataPosition = -1;
        // If the field is not found, readPosition is left at endPosition, so later seeks in this
        // buffer find nothing either.
        while (readPosition < endPosition) {
            parcel.setDataPosition(readPosition);
            int fieldLength = parcel.readInt();
            int readField = parcel.readInt();
            readPosition += fieldLength;
            if (readField == fieldId) {
                // After the two header reads, the data position sits at the start of the payload.
                fieldDataPosition = parcel.dataPosition();
                break;
            }
        }
        if (fieldDataPosition == -1) {
            return false;
        }

        parcel.setDataPosition(fieldDataPosition);
        return true;
    }

    @Override
    public void writeFieldHeader(int fieldId) {
        writeFieldSize();
        currentField = fieldId;
        fieldPositions.put(fieldId, parcel.dataPosition());
        // Zero is only a placeholder length, which writeFieldSize overwrites.
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    @Override
    public void writeFieldSize() {
        int fieldId = currentField;
        if (fieldId> -1) {
            int fieldPosition = fieldPositions.get(fieldId);

            int returnPosition = parcel.dataPosition();
            parcel.setDataPosition(fieldPosition);
            // Example: a header at 100 followed by one int payload leaves the position at 112, so
            // 12 is stored, and seekToField adds 12 to reach the next field.
            parcel.writeInt(returnPosition - fieldPosition);
            parcel.setDataPosition(returnPosition);
        }
    }
}
