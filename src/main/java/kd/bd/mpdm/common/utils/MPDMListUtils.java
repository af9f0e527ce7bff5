/*
 * Splits a list of ids into ordered chunks of a given size.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

/**
 * List helpers.
 */
public class MPDMListUtils {

    private MPDMListUtils() {
    }

    /**
     * Splits the list into consecutive chunks of at most size elements, in order.
     */
    public static List<List<Long>> getSubList(int size, List<Long> list) {
        List<List<Long>> subLists = new ArrayList<>();
        // Guava's partition returns views of the source, so each chunk is copied to stand on its
        // own. Five ids with size 2 give [a,b], [c,d], [e]. The size must be positive or partition
        // throws.
        for (List<Long> part : Lists.partition(list, size)) {
            subLists.add(new ArrayList<>(part));
        }
        return subLists;
    }
}
