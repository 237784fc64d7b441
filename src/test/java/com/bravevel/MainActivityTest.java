/*
 * Launches MainActivity under Robolectric and checks the Capacitor bridge it builds, then closes
 * the activity after each test. One test reads the URL the bridge's WebView loaded and checks that
 * the NorbevanVideoCompression plugin is registered. The other posts a plugin call through the
 * JavaScript interface named androidBridge. It then drains the bridge's task handler and the main
 * looper, and parses the JavaScript the bridge evaluated to answer.
 */
package com.bravevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/**
 * The app's start: Android launches MainActivity, Capacitor's bridge loads the bundled web layer and
 * registers the plugins of capacitor.plugins.json; the web layer then calls them through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private Bridge bridge;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs whatever creation posted to the main thread, so getBridge() and the
        // WebView's loaded URL are settled before any test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        bridge = controller.get().getBridge();
    }

    @After
    public void close() {
        // Runs the rest of the lifecycle so each test's activity is released before the next
        // launch.
        controller.pause().stop().destroy();
    }

    @Test
    public void startOpensBridgeWithLocalUrlAndPlugin() {
        assertNotNull("bridge", bridge);
        String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("MainActivity created; WebView loaded " + loaded + "; plugin NorbevanVideoCompression = "
                + bridge.getPlugin("NorbevanVideoCompression"));
        // A prefix match lets the loaded URL carry a path or page after the bridge's local base
        // URL.
        assertTrue(loaded, loaded.startsWith(bridge.getLocalUrl()));
        assertNotNull(bridge.getPlugin("NorbevanVideoCompression"));
    }

    @Test
    public void videoPluginAnswersWithExternalStoragePath() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root + "/videos/a.mp4", callVideoPlugin("1", "{\"inputPath\":\"videos/a.mp4\"}"));
        // Without inputPath the code joins the text "null".
        assertEquals(root + "/null", callVideoPlugin("2", "{}"));
    }

    /** Posts the call as the web layer does and returns the compressedUrl of the bridge's answer. */
    private String callVideoPlugin(String callbackId, String options) throws Exception {
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NorbevanVideoCompression\","
                        + "\"methodName\":\"getCompressedResult\",\"options\":" + options + "}");
        // The plugin call runs on the bridge's private taskHandler, read here by reflection, so
        // idling its looper runs the call. The main looper is idled after it, since the reply
        // evaluated in the WebView only exists once the call has run.
        Field taskHandler = Bridge.class.getDeclaredField("taskHandler");
        taskHandler.setAccessible(true);
        shadowOf(((Handler) taskHandler.get(bridge)).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The reply is JavaScript holding the callbackId and a result object that begins with
        // {"save"; the text from that key to the last closing brace is parsed, and
        // data.compressedUrl is returned. Checking the callbackId ties the reply to this call
        // rather than an earlier one.
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"" + callbackId + "\""));
        String answer = js.substring(js.indexOf("{\"save\""));
        answer = answer.substring(0, answer.lastIndexOf('}') + 1);
        return new org.json.JSONObject(answer).getJSONObject("data").getString("compressedUrl");
    }
}
