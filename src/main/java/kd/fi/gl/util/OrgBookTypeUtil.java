package kd.fi.gl.util;

import kd.bos.dataentity.Tuple;

/**
 * Group keys of org, book type and further ids, e.g. org 100 and book type 200 give "100_200".
 */
public class OrgBookTypeUtil {

    private static final String SEPARATOR = "_";

    /**
     * Ids are joined in the order given, e.g. (100, 200, 300) gives "100_200_300"; no ids give an
     * empty key.
     */
    public static String createGroupKey(Long... ids) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                key.append(SEPARATOR);
            }
            key.append(ids[i]);
        }
        return key.toString();
    }

    /**
     * Inverse of createGroupKey: the ids in key order.
     */
    public static Long[] getIdArrayFromKeySplit(String key) {
        String[] parts = key.split(SEPARATOR);
        Long[] ids = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a whole number throws NumberFormatException.
            ids[i] = Long.valueOf(parts[i]);
        }
        return ids;
    }

    /**
     * item1 is the org id and item2 the book type id of an org/book-type key.
     */
    public static Tuple<Long, Long> getOrgIdBookTypeIdTupleByGroupKey(String key) {
        Long[] ids = getIdArrayFromKeySplit(key);
        // A key with fewer than two ids throws ArrayIndexOutOfBoundsException. Ids past the second
        // are ignored.
        return Tuple.create(ids[0], ids[1]);
    }
}
