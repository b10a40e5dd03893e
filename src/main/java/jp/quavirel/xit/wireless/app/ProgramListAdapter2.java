/*
 * Shows object id strings as list rows. Each id is looked up in channelIndex to get a position in
 * programs, and that RecordedContent2 sets the row's text color and its place in the sort order.
 * getItemAt and every comparator go through findProgram, so channelIndex and programs must match
 * the id items. sortPrograms reorders the id items, not programs.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class ProgramListAdapter2 extends ProgramListAdapter<String> {

    /**
     * Maps an object id to its index in programs. The caller passes in both this map and the list,
     * and the adapter keeps references to them.
     */
    private LinkedHashMap<String, Integer> channelIndex = null;
    private List<RecordedContent2> programs = null;

    public static enum SortOrder {
        SORT_BY_DATETIME_DESC,
        SORT_BY_DATETIME_ASC,
        SORT_BY_TITLE_ASC
    }

    public ProgramListAdapter2(Context context, int layoutResourceId,
            List<String> objects,
            LinkedHashMap<String, Integer> channelIndex, List<RecordedContent2> programs) {
        super(context, layoutResourceId, objects);

        this.channelIndex = channelIndex;
        this.programs = programs;
    }

    @Override
    protected RecordedContent2 getItemAt(int position) {
        try {
            // getItem returns the id string at this position, and findProgram turns that id into
            // the program object.
            String objectId = getItem(position);
            return findProgram(objectId);
        } catch (Exception e) {
            // Any failure, such as a position out of range, gives null here instead of an
            // exception.
            return null;
        }
    }

    /**
     * Returns null when the id has no entry, when the index is outside programs, or when either
     * collection is null, because every exception is caught.
     */
    private RecordedContent2 findProgram(String objectId) {
        try {
            Integer i = channelIndex.get(objectId);
            if (i != null) {
                return programs.get(i.intValue());
            }
        } catch (Exception e) {}

        return null;
    }

    @Override
    protected int getTextColor(RecordedContent2 channel) {

        // Copyable programs get the first of the two fixed colors and all others get the second.
        if (channel.isCopyable()) {
            return 0xFF969696;
        } else {
            return 0xFF555555;
        }
    }

    /**
     * Each case passes sort a comparator over the id strings, and that comparator looks up both
     * ids through findProgram before it compares them.
     */
    public void sortPrograms(SortOrder order) {
        switch (order) {
        case SORT_BY_DATETIME_DESC:
            sort(new Comparator<String>() {
                public int compare(String lhs, String rhs) {
                    return compareByDatetimeDesc(lhs, rhs);
                } 
                public int compareByDatetimeDesc(String lhs, String rhs) {
                    RecordedContent2 lc = findProgram(lhs);
                    RecordedContent2 rc = findProgram(rhs);
                    // Newest first. With lhs created at 100 and rhs at 200, this returns 200 - 100
                    // = 100, so lhs sorts after rhs.
                    return rc.getCreationTime() - lc.getCreationTime();
                }
            });
            break;
        case SORT_BY_DATETIME_ASC:
            sort(new Comparator<String>() {
                public int compare(String lhs, String rhs) {
                    return compareByDatetimeAsc(lhs, rhs);
                } 
                public int compareByDatetimeAsc(String lhs, String rhs) {
                    RecordedContent2 lc = findProgram(lhs);
                    RecordedContent2 rc = findProgram(rhs);
                    return lc.getCreationTime() - rc.getCreationTime();
                }
            });
            break;
        case SORT_BY_TITLE_ASC:
            sort(new Comparator<String>() {
                public int compare(String lhs, String rhs) {
                    return compareByTitleAsc(lhs, rhs);
                } 
                public int compareByTitleAsc(String lhs, String rhs) {
                    RecordedContent2 lc = findProgram(lhs);
                    RecordedContent2 rc = findProgram(rhs);
                    // Both titles go through TextNormalizer.normalize before String.compareTo, so
                    // the order follows the normalized text.
                    return TextNormalizer.normalize(lc.getTitle()).compareTo(TextNormalizer.normalize(rc.getTitle()));
                }
            });
            break;
        default:
            break;
        }
    }
}
