/*
 * A single yes-or-no test on one item; ViewArrays.filter keeps the items for which accept returns
 * true.
 */
package com.lanviza.view.collections;

public interface ViewPredicate<T> {
    boolean accept(T arg);
}
