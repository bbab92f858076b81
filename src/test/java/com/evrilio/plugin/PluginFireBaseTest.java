/*
 * Robolectric tests for PluginFireBase that read back what the analytics classes logged under the
 * FirebaseAnalytics tag. Setup starts the host and inits the plugin, which logs the APP_Init event
 * first, so each test's own line sits at index 1 or later.
 */
package com.evrilio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrilio.host.AppHost;
import com.evrilio.pluginmgr.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginFireBaseTest {
    private static final String FIREBASE = "PluginFireBase";

    @Before
    public void start() throws Exception {
        AppHost.start();
        PluginManager.init(FIREBASE, "{}");
    }

    /** What the analytics stand-in logged, oldest first. */
    private static List<String> reported() {
        // Copies the log messages in the order they were logged, so index 0 is always the init
        // event from setup.
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void initLogsAppInit() {
        assertEquals("event APP_Init Function=Android App init", reported().get(0));
    }

    @Test
    public void screenDataSetsTheCurrentScreen() {
        PluginManager.ReceiveMessageProcess(FIREBASE,
                "{\"CallFunction\":\"SendAnalyticsScreenData\",\"ScreenName\":\"Board\",\"Class\":\"GameScene\"}");
        assertEquals("screen Board class=GameScene", reported().get(1));
    }

    @Test
    public void eventDataLogsEveryParamAsText() {
        PluginManager.ReceiveMessageProcess(FIREBASE, "{\"CallFunction\":\"SendAnalyticsEventData\",\"EventName\":\"LevelClear\","
                + "\"Param\":{\"Level\":3,\"Won\":true,\"Tile\":\"2048\"}}");
        // The order of the params within the line isn't fixed here, so each key=value pair is
        // checked with contains; the number 3 and the boolean true appear as their text.
        String event = reported().get(1);
        assertTrue(event, event.startsWith("event LevelClear "));
        assertTrue(event, event.contains(" Level=3") && event.contains(" Won=true") && event.contains(" Tile=2048"));
        // An event with no Param logs only its name, with nothing after it.
        PluginManager.ReceiveMessageProcess(FIREBASE, "{\"CallFunction\":\"SendAnalyticsEventData\",\"EventName\":\"Pause\"}");
        assertEquals("event Pause", reported().get(2));
    }

    @Test
    public void malformedJsonLogsNothingAndSdkVersionIsTheResource() {
        // Truncated JSON must add no line, leaving the init event as the only one.
        PluginManager.ReceiveMessageProcess(FIREBASE, "{\"CallFunction\":");
        assertEquals(1, reported().size());
        assertEquals("12451000", PluginManager.getSDKVersion(FIREBASE));
    }
}
