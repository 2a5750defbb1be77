/*
 * Launches MainActivity under Robolectric, then sends plugin calls into the WebView's
 * androidBridge interface the way the page's runtime would. Replies are read back from the last
 * script the bridge ran. post sends a call, answer polls for the reply with the matching
 * callbackId, and started polls for the next activity the app starts. Both loops run the main
 * looper and then sleep, which gives work on the import background thread time to finish.
 */
package ru.ralvafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts the app as the launcher does and talks to the plugin as the page's Capacitor runtime. */
final class Page {
    final MainActivity activity;
    final WebView webView;
    private int lastCallbackId;

    Page(Intent intent) {
        // setup runs create, start and resume, so onCreate registers the plugin and loads the page
        // before any call is sent.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.getBridge().getWebView();
    }

    Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Sends a WorkshopFileTransfer call and returns its callbackId without waiting. */
    String post(String method, String options) {
        // Ids count up within each Page, so every reply can be matched to its own call.
        String id = String.valueOf(++lastCallbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"WorkshopFileTransfer\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Waits for window.Capacitor.fromNative with that callbackId. */
    JSONObject answer(String id) throws Exception {
        // The reply is the argument of this call. Cutting off the prefix and the closing
        // parenthesis leaves the JSON object.
        String prefix = "window.Capacitor.fromNative(";
        // 1000 tries of 10 ms each give about ten seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                // Replies to other calls are skipped, and the loop keeps polling.
                if (id.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** Waits for the next activity that the app starts. */
    Intent started() throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the shadow's queue, so each one is
            // returned only once.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    static String error(JSONObject answer) throws Exception {
        // Gives the error code, or null when the call succeeded.
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("code");
    }
}
