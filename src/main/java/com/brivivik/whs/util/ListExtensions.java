/*
 * Generic list helpers: one moves an element in place, the other splits a list into fixed-size
 * copies.
 */
package com.brivivik.whs.util;

import java.util.ArrayList;
import java.util.List;

public class ListExtensions
{
    public static <T> List<T> moveObjectAtIndex(List<T> items, int originalIndex, int insertIndex) {
        T itemObject = items.get(originalIndex);
        items.remove(originalIndex);
        // insertIndex counts positions after the removal, so moving 0 to 3 in [a,b,c,d] gives
        // [b,c,d,a].
        if (insertIndex == items.size()) {
            items.add(itemObject);
        } else {
            items.add(insertIndex, itemObject);
        }
        return items;
    }

    /**
     * L must be positive; 5 items with L=2 give copied parts of 2, 2 and 1.
     */
    public static <T> List<List<T>> chopped(List<T> list, final int L) {
        List<List<T>> parts = new ArrayList<List<T>>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            parts.add(new ArrayList<T>(
                    list.subList(i, Math.min(N, i + L)))
            );
        }
        return parts;
    }

}
