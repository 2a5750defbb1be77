/*
 * Runs the page's exportFile call from start to finish against a local HTTPS server that serves
 * act.pdf from a temporary folder. Each test posts the call, then plays the save picker or share
 * sheet through Robolectric shadows and reads the answer. The tests check four things: the file
 * reaches the picked destination, sharing goes through the FileProvider, the workshop-file-export
 * cache folder is emptied, and bad links or a second export at the same time are refused.
 * serveFile must run before each test and stopServer after it, so every test gets its own server
 * and its own page.
 */
package ru.ralvafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.example.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ExportFileTest {

    /**
     * The server sends these bytes unchanged and the tests compare them with what arrives, so the
     * charset of getBytes does not matter.
     */
    private static final byte[] CONTENT = "%PDF-1.4 акт сверки".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VendorServer server;
    private Page page;

    @Before
    public void serveFile() throws Exception {
        // A token of act.pdf in the storage link selects this file, and any other token, such as
        // missing.pdf, gets a 404.
        File served = folder.newFolder("served");
        Files.write(new File(served, "act.pdf").toPath(), CONTENT);
        server = new VendorServer(served.toPath());
        // FileProvider keeps its paths for the process, but each test has a new cache folder.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField throws NoSuchFieldException if the private field sCache is renamed, and
        // then setup fails. The map must be cleared before the Page is built so the first lookup
        // reads the current cache folder.
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        page = new Page();
    }

    @After
    public void stopServer() {
        // Closing frees port 443 so that the next test's server can bind to it.
        server.close();
    }

    /**
     * Builds the JSON by joining strings without escaping, so host, token and mode must not
     * contain quotes. It returns the callbackId at once, so a test can answer the picker before it
     * waits for the reply.
     */
    private String export(String host, String token, String mode) {
        return page.post("exportFile", "{\"url\":\"https://" + host + "/api/storage/file?token=" + token
            + "\",\"mode\":\"" + mode + "\",\"fileName\":\"Акт сверки.pdf\"}");
    }

    private String[] exportFolders() {
        // File.list gives null when the folder was never made, and that counts as no folders, so a
        // length of 0 means no staged copy is left.
        String[] folders = new File(page.activity.getCacheDir(), "workshop-file-export").list();
        return folders == null ? new String[0] : folders;
    }

    @Test
    public void saveCopiesTheFileWhereThePickerSays() throws Exception {
        String id = export("erp.vendor.example", "act.pdf", "save");
        Intent picker = page.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Акт сверки.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        File destination = folder.newFile();
        // A file Uri stands in for the place the user picked, and the plugin's reply only comes
        // after this result.
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(destination)));
        assertNull(Page.error(page.answer(id)));
        assertArrayEquals(CONTENT, Files.readAllBytes(destination.toPath()));
        // After a successful save, the staged copy in the cache has been removed.
        assertEquals(0, exportFolders().length);

        id = export("erp.vendor.example", "act.pdf", "save");
        // A cancelled picker still ends in success, with no error code, and leaves no staged
        // folder behind.
        shadowOf(page.activity).receiveResult(page.started(), Activity.RESULT_CANCELED, null);
        assertNull(Page.error(page.answer(id)));
        assertEquals(0, exportFolders().length);
    }

    @Test
    public void shareHandsTheFileOverThroughTheFileProvider() throws Exception {
        assertNull(Page.error(page.answer(export("erp.vendor.example", "act.pdf", "share"))));
        // The started activity is a chooser, and the real send intent sits inside it as
        // EXTRA_INTENT.
        Intent send = page.started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.ralvafen.app.fileprovider", stream.getAuthority());
        assertEquals("application/pdf", send.getType());
        // Reading through the content resolver shows that the provider really serves the staged
        // bytes, not just a Uri.
        try (InputStream input = page.activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(CONTENT, input.readAllBytes());
        }
    }

    @Test
    public void exportRefusesBadLinksAndASecondExportAtOnce() throws Exception {
        // A 404 from the server becomes FILE_UNAVAILABLE and leaves no staged folder.
        assertEquals("FILE_UNAVAILABLE", Page.error(page.answer(export("erp.vendor.example", "missing.pdf", "share"))));
        assertEquals(0, exportFolders().length);
        assertEquals("FILE_UNAVAILABLE", Page.error(page.answer(export("demo.vendor.example", "act.pdf", "share"))));
        assertEquals("FILE_UNAVAILABLE", Page.error(page.answer(export("erp.vendor.example", "act.pdf", "open"))));

        String first = export("erp.vendor.example", "act.pdf", "save");
        Intent picker = page.started();
        // While the first export's picker is still open, any second export is refused with
        // EXPORT_BUSY.
        assertEquals("EXPORT_BUSY", Page.error(page.answer(export("erp.vendor.example", "act.pdf", "share"))));
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Waiting for the first reply makes sure that export has finished before the next one is
        // tried.
        page.answer(first);
        assertNull(Page.error(page.answer(export("erp.vendor.example", "act.pdf", "share"))));
    }
}
