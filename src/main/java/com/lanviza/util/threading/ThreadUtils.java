/*
 * Tells whether the calling thread is the main thread; a thread without a looper gets false.
 */
package com.lanviza.util.threading;

import android.os.Looper;

public class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
