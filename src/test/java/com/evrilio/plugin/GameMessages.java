/*
 * Helpers that read the JSON strings collected in ShadowPluginManager.messages(), parsing each one
 * and matching its CallFunctionKey field: find keeps the last match, count totals the matches, and
 * await runs the main looper between checks. Tests call clear in their setup so that messages from
 * earlier steps don't satisfy a later find.
 */
package com.evrilio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrilio.pluginmgr.ShadowPluginManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads what the game stand-in received, by CallFunctionKey. */
final class GameMessages {

    static void clear() {
        ShadowPluginManager.messages().clear();
    }

    /** The last message with this key, or null. */
    static JSONObject find(String key) throws JSONException {
        // Scans every message without stopping at the first hit, so a key sent twice yields the
        // later one; a message that isn't JSON makes the JSONObject constructor throw
        // JSONException.
        JSONObject found = null;
        for (String message : ShadowPluginManager.messages()) {
            JSONObject json = new JSONObject(message);
            if (key.equals(json.optString("CallFunctionKey"))) {
                found = json;
            }
        }
        return found;
    }

    static int count(String key) throws JSONException {
        int count = 0;
        for (String message : ShadowPluginManager.messages()) {
            if (key.equals(new JSONObject(message).optString("CallFunctionKey"))) {
                count++;
            }
        }
        return count;
    }

    /** Runs what is posted to the main looper until a message with this key arrives, for five seconds at most. */
    static JSONObject await(String key) throws Exception {
        // A hundred rounds with a 50 ms sleep give the five seconds; a key already present ends
        // the loop before any idling, and each idle runs callbacks that background work posted
        // back to the main thread.
        for (int i = 0; i < 100 && find(key) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return find(key);
    }
}
