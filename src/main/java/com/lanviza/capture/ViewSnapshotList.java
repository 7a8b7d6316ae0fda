/*
 * allVisible calls isStillVisible on every snapshot, even after one fails, so every sticky flag is
 * updated; an empty list gives true.
 */
package com.lanviza.capture;

import java.util.ArrayList;

class ViewSnapshotList extends ArrayList<ViewSnapshot> {

    public boolean allVisible() {
        boolean allVisible = true;
        for (ViewSnapshot snapshot : this) {
            allVisible = snapshot.isStillVisible() && allVisible;
        }
        return allVisible;
    }
}
