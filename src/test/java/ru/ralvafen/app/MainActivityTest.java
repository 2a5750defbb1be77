/*
 * Starts the app, then checks the page it loads, that the plugin is registered, and the shareText
 * call. The tests expect a successful share to open a chooser with the text in EXTRA_TEXT. They
 * expect SHARE_UNAVAILABLE for blank text, a non-HTTPS link, or a page on another host.
 */
package ru.ralvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheWorkPageWithThePlugin() {
        Page page = new Page();
        assertEquals("https://erp.vendor.example", page.webView.getUrl());
        // The plugin is found because MainActivity registers it before it calls super.onCreate.
        assertNotNull(page.activity.getBridge().getPlugin("WorkshopFileTransfer"));
    }

    @Test
    public void shareTextOpensTheShareSheet() throws Exception {
        Page page = new Page();
        assertNull(Page.error(page.call("shareText", "{\"text\":\"Заказ 42\"}")));
        Intent send = page.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Заказ 42", send.getStringExtra(Intent.EXTRA_TEXT));

        // When a url is given, the test expects EXTRA_TEXT to hold the link and not the text.
        page.call("shareText", "{\"text\":\"Заказ\",\"url\":\"https://erp.vendor.example/o/42\"}");
        send = page.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://erp.vendor.example/o/42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextRefusesWhatItCannotSend() throws Exception {
        Page page = new Page();
        assertEquals("SHARE_UNAVAILABLE", Page.error(page.call("shareText", "{\"text\":\"  \"}")));
        // The URL uses the ftp scheme and there is no text, so there is nothing the call accepts.
        assertEquals("SHARE_UNAVAILABLE", Page.error(page.call("shareText", "{\"url\":\"ftp://erp.vendor.example/a\"}")));
        page.webView.loadUrl("https://demo.vendor.example/");
        JSONObject answer = page.call("shareText", "{\"text\":\"Заказ\"}");
        assertEquals("SHARE_UNAVAILABLE", Page.error(answer));
        // The refusal message is checked for a word, so the page can show the user why the share
        // was refused.
        assertTrue(answer.getJSONObject("error").getString("message").contains("рабочем"));
    }
}
