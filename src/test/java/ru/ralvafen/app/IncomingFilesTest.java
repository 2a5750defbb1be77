/*
 * Checks the share inbox through the plugin calls listImports, readImport and discardImport.
 * shareFiles writes files into a temporary folder and puts their Uris into an ACTION_SEND_MULTIPLE
 * intent that the app is launched with. IncomingFiles copies each file into its own UUID folder.
 * One test lists the files, reads one in chunks and discards it. The other test checks the inputs
 * that are refused.
 */
package ru.ralvafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Page shareFiles(byte[]... contents) throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            // Each file is named by its index, so a test can match a listed name to the contents
            // it wrote.
            File file = folder.newFile("Накладная " + i + ".pdf");
            Files.write(file.toPath(), contents[i]);
            streams.add(Uri.fromFile(file));
        }
        return new Page(new Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("application/pdf")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
    }

    private static JSONArray files(Page page) throws Exception {
        // Unwraps the reply down to data.files, where each entry holds an id, a name and a size.
        return page.call("listImports", "{}").getJSONObject("data").getJSONArray("files");
    }

    @Test
    public void sharedFilesCanBeListedReadAndDiscarded() throws Exception {
        // Sets 614400 bytes to 7 and the last byte to 9, so a chunk that misses or shifts the tail
        // breaks the comparison.
        byte[] large = new byte[600 * 1024];
        Arrays.fill(large, (byte) 7);
        large[large.length - 1] = 9;
        Page page = shareFiles("abc".getBytes(), large);

        JSONArray files = files(page);
        assertEquals(2, files.length());
        // list sorts by lastModified, and both copies can have the same time, so the test tells
        // the files apart by their size of 3 instead of by position.
        JSONObject small = files.getJSONObject(0).getLong("size") == 3 ? files.getJSONObject(0) : files.getJSONObject(1);
        JSONObject big = small == files.getJSONObject(0) ? files.getJSONObject(1) : files.getJSONObject(0);
        assertEquals("Накладная 0.pdf", small.getString("name"));
        assertEquals(large.length, big.getLong("size"));

        // 600 KiB in 512 KiB steps: a full step, the 88 KiB rest, then nothing at the end.
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // read returns min(524288, length - offset) bytes. Offset 0 gives 524288, offset 524288
        // gives 614400 - 524288 = 90112, and offset 614400 gives max(0, 0) = 0, an empty chunk.
        for (int[] step : new int[][] {{0, 524288}, {524288, 90112}, {614400, 0}}) {
            byte[] chunk = Base64.decode(page.call("readImport",
                "{\"id\":\"" + big.getString("id") + "\",\"offset\":\"" + step[0] + "\"}")
                .getJSONObject("data").getString("data"), Base64.NO_WRAP);
            assertEquals(step[1], chunk.length);
            read.write(chunk);
        }
        // The chunks joined together must match the original byte for byte.
        assertArrayEquals(large, read.toByteArray());

        // Discarding removes the UUID folder, so only the small file is listed afterwards.
        assertEquals(null, Page.error(page.call("discardImport", "{\"id\":\"" + big.getString("id") + "\"}")));
        files = files(page);
        assertEquals(1, files.length());
        assertEquals(small.getString("id"), files.getJSONObject(0).getString("id"));
    }

    @Test
    public void inboxRefusesOtherPagesUnknownIdsAndMissingOffsets() throws Exception {
        Page page = shareFiles("abc".getBytes());
        String id = files(page).getJSONObject(0).getString("id");
        // Without an offset the call is refused, even for an id that is in the queue.
        assertEquals("IMPORT_UNAVAILABLE", Page.error(page.call("readImport", "{\"id\":\"" + id + "\"}")));
        assertEquals("IMPORT_UNAVAILABLE", Page.error(page.call("readImport",
            "{\"id\":\"" + java.util.UUID.randomUUID() + "\",\"offset\":\"0\"}")));
        // The "../" prefix does not match the [0-9a-f-]{36} check in find, so the path never
        // leaves the inbox.
        assertEquals("IMPORT_UNAVAILABLE", Page.error(page.call("discardImport", "{\"id\":\"../" + id + "\"}")));
        page.webView.loadUrl("https://demo.vendor.example/");
        // Once the WebView shows the other host, even listing is refused.
        assertEquals("IMPORT_UNAVAILABLE", Page.error(page.call("listImports", "{}")));
    }
}
