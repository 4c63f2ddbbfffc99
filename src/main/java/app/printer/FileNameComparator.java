package app.printer;

import java.io.File;
import java.util.Comparator;

/**
 * A comparator that compares two {@link File} objects based on their names.
 * <p>
 * The comparison is performed in a case-sensitive manner. If either of the files is {@code null},
 * an empty string is used in its place for the comparison.
 * </p>
 */
public final class FileNameComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
        // Queue names start with epoch milliseconds, so this order is creation order and trimQueue
        // deletes from the front.
        String s1 = f1 == null ? "" : f1.getName();
        String s2 = f2 == null ? "" : f2.getName();
        return s1.compareTo(s2);
    }
}
