/*
 * Checks the update prompt at launch. Each test writes app/android/version.json into the served
 * folder, starts the app and waits for a dialog. A published versionCode of 2 brings a dialog
 * whose positive button opens the APK link, and 1 brings none. newLaunch resets the flag for each
 * launch, and stopServer closes the server that launchWithPublished started. Every test must call
 * launchWithPublished before stopServer runs, because that is what creates the server.
 */
package ru.ralvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import vendor.example.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VendorServer server;
    private Page page;

    @Before
    public void newLaunch() throws Exception {
        // askedThisLaunch lives as long as the process, here the test JVM.
        java.lang.reflect.Field asked = UpdateCheck.class.getDeclaredField("askedThisLaunch");
        asked.setAccessible(true);
        // Once set, the flag would block the prompt in every later test of the same JVM.
        asked.setBoolean(null, false);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Publishes version.json, starts the app and waits up to two seconds for a dialog. */
    private Dialog launchWithPublished(long versionCode) throws Exception {
        return launchWithPublished(versionCode, false);
    }

    private Dialog launchWithPublished(long versionCode, boolean rotate) throws Exception {
        // The server maps any path other than the storage link to a file under its folder, so this
        // is served as /app/android/version.json.
        File published = new File(folder.getRoot(), "app/android/version.json");
        published.getParentFile().mkdirs();
        Files.writeString(published.toPath(), "{\"versionCode\":" + versionCode
            + ",\"versionName\":\"1.1\",\"url\":\"https://vendor.example/app/android/app.apk\"}");
        server = new VendorServer(folder.getRoot().toPath());
        page = new Page();
        // recreate runs while the first screen's request may still be pending, which gives the
        // screen-rotation case.
        if (rotate) page.activity.recreate();
        // Waits at most 200 times 10 ms, about two seconds, and returns null if no dialog appears.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerBuildIsOfferedForDownload() throws Exception {
        AlertDialog dialog = (AlertDialog) launchWithPublished(2);
        assertEquals("Вышла новая версия 1.1",
            ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts a VIEW intent for the published url.
        Intent open = page.started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://vendor.example/app/android/app.apk", open.getDataString());
    }

    @Test
    public void rotationWhileCheckingOffersOnTheNewScreen() throws Exception {
        // The first screen's request is still running when the screen is recreated.
        Context owner = launchWithPublished(2, true).getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        // An owner that is still alive shows that the dialog went to the recreated screen and not
        // to the destroyed one.
        assertFalse(((Activity) owner).isDestroyed());
    }

    @Test
    public void sameBuildOffersNothing() throws Exception {
        // A published code of 1 gives no dialog within the wait.
        assertNull(launchWithPublished(1));
    }
}
