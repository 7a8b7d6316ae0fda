package com.lanviza.engine.update;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Takes an update offer from the backend and offers it on the resumed activity.
 */
public interface UpdateHandler {
    void parseUpdate(JSONObject data);

    String getVersionName();

    /**
     * The engine passes the Config's isSilentUpdate as silent.
     */
    void showUpdate(Activity activity, boolean silent);

    void dismissDialog();

    boolean hasPendingUpdate();
}
