/*
 * Stand-in for the native game (a C++ engine that is not part of this project): a Robolectric
 * shadow of PluginManager.nativeOnMessageResult, the JNI call into the game. It records and
 * prints each message the plugins send. Set for every run in robolectric.properties.
 */
package com.evrilio.pluginmgr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginManager.class)
public class ShadowPluginManager {
    private static final List<String> sMessages = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void nativeOnMessageResult(String strResult) {
        sMessages.add(strResult);
        System.out.println("game <- " + strResult);
    }

    /** Every message received since the last clear, oldest first. */
    public static List<String> messages() {
        return sMessages;
    }
}
