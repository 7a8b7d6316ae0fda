package com.lanviza.view.collections;

import java.util.ArrayList;
import java.util.List;

public class ViewArrays {

    /**
     * The accepted items in array order, as a new list.
     */
    public static <T> List<T> filter(T[] items, ViewPredicate<T> predicate) {
        // Always a new list, empty when nothing is accepted; a null array throws.
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.accept(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
