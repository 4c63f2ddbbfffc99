/*
 * Orders departments so the placeholders "Select Department" and then "none" come before every
 * real name, and real names sort case-insensitively.
 */
package app.ui;

import com.synetia.activity.DepartmentActivity;
import com.synetia.plugin.data.domain.entity.DepartmentEntity;

import java.util.Comparator;
import java.util.Locale;

public class DepartmentNameComparator implements Comparator {

    public DepartmentNameComparator(DepartmentActivity.SaveDepartmentTask loader) {

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        DepartmentEntity slhs = (DepartmentEntity) lhs;
        DepartmentEntity srhs = (DepartmentEntity) rhs;

        // Only lhs "none" against rhs "Select Department" skips to 1. Otherwise a placeholder on
        // the left gives -1, so two "none" entries also give -1.
        if (!slhs.getName().equals("none") || !srhs.getName().equals("Select Department")) {
            if (srhs.getName().equals("none") && slhs.getName().equals("Select Department") || slhs.getName().equals("none") || slhs.getName().equals("Select Department")) {
                return -1;
            } else if (!srhs.getName().equals("none") && !srhs.getName().equals("Select Department")) {
                return (slhs.getName().toLowerCase(Locale.UK).compareTo(srhs.getName().toLowerCase(Locale.UK)));
            }
        }
        // Also reached when a real name on the left meets a placeholder on the right.
        return 1;
    }
}
