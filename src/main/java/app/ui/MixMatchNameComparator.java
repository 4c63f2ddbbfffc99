/*
 * Orders mix-and-match entries so the placeholders "Select MixAndMatch" and then "none" come
 * before every real name, and real names sort case-insensitively.
 */
package app.ui;

import com.synetia.activity.MixAndMatchActivity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;

import java.util.Comparator;
import java.util.Locale;

public class MixMatchNameComparator implements Comparator {

    public MixMatchNameComparator(MixAndMatchActivity.SaveTask saveTask) {

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        MixMatchTypeOneEntity slhs = (MixMatchTypeOneEntity) lhs;
        MixMatchTypeOneEntity srhs = (MixMatchTypeOneEntity) rhs;

        // Only lhs "none" against rhs "Select MixAndMatch" skips to 1. Otherwise a placeholder on
        // the left gives -1, so two "none" entries also give -1.
        if (!slhs.getName().equals("none") || !srhs.getName().equals("Select MixAndMatch")) {
            if (srhs.getName().equals("none") && slhs.getName().equals("Select MixAndMatch") || slhs.getName().equals("none") || slhs.getName().equals("Select MixAndMatch")) {
                return -1;
            } else if (!srhs.getName().equals("none") && !srhs.getName().equals("Select MixAndMatch")) {
                return (slhs.getName().toLowerCase(Locale.UK).compareTo(srhs.getName().toLowerCase(Locale.UK)));
            }
        }
        // Also reached when a real name on the left meets a placeholder on the right.
        return 1;
    }
}
