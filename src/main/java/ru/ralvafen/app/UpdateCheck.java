/*
 * Checks whether a newer build of the app is published and, if so, offers to download it at most
 * once per process launch. run starts a background thread that loads the version JSON through
 * fetch and compares its versionCode with the installed package's long version code. Only when the
 * published code is strictly greater does it hand the name and link to offer on the UI thread.
 * offer sets the shared askedThisLaunch flag, so later calls return early, and any failure along
 * the way is dropped without a message.
 */
package ru.ralvafen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Узнаёт о выходе новой версии приложения.
 *
 * <p>Берём опубликованный файл с номером версии и сравниваем со своим. Само
 * обновление скачивается и ставится пользователем.
 *
 * <p>Отказ проверки не мешает работе и не показывается: без сети или при недоступном
 * адресе просьбу обновиться мы просто пропустим. Спрашиваем не чаще одного раза за запуск.
 */
final class UpdateCheck {

    /** Адрес опубликованного файла версии. */
    private static final String VERSION_URL =
        "https://vendor.example/app/android/version.json";

    /**
     * Static, so it lasts for the whole process rather than one activity; set only in offer, read
     * by both run and offer.
     */
    private static boolean askedThisLaunch;

    private UpdateCheck() {
    }

    /** Проверяет в фоновом потоке. */
    static void run(Activity activity) {
        // This only skips the network request once a dialog has been shown; two runs before that
        // both fetch, which is why offer checks the flag again.
        if (askedThisLaunch) {
            return;
        }
        new Thread(() -> {
            try {
                JSONObject remote = fetch();
                // getPackageInfo failing, like a bad or missing field below, ends up in the silent
                // catch.
                long current = PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                );
                // getLong throws when versionCode is absent or not numeric. Example: installed 41,
                // published 42 shows the dialog; published 41 or 40 returns here.
                long available = remote.getLong("versionCode");
                if (available <= current) {
                    return;
                }
                String url = remote.getString("url");
                // versionName is optional; when it is absent the empty string makes offer build a
                // title without a version suffix.
                String name = remote.optString("versionName", "");
                // The dialog has to be built on the UI thread, so only plain strings cross over
                // from the worker.
                activity.runOnUiThread(() -> offer(activity, name, url));
            } catch (Exception ignored) {
                // Нет сети, тайм-аут или неверный файл: молчим.
            }
        }).start();
    }

    private static JSONObject fetch() throws Exception {
        // Plain GET with 8-second connect and read limits; caches are off so a stored copy cannot
        // hide a new release.
        HttpURLConnection connection = (HttpURLConnection) new URL(VERSION_URL).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
        )) {
            StringBuilder text = new StringBuilder();
            String line;
            // readLine drops line breaks, and valid JSON stays valid without them because its
            // strings cannot hold raw line breaks.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return new JSONObject(text.toString());
        } finally {
            // Runs after the reader is closed, and also when reading or parsing throws.
            connection.disconnect();
        }
    }

    private static void offer(Activity activity, String version, String url) {
        // Могли уже спросить за этот запуск, или экран уже закрывается или пересоздан.
        if (askedThisLaunch || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Set before the dialog appears, so pressing «Позже» also counts as having asked during
        // this launch.
        askedThisLaunch = true;
        // Example: version "2.3" gives "Вышла новая версия 2.3"; an empty version gives the bare
        // title with no trailing space.
        String title = "Вышла новая версия" + (version.isEmpty() ? "" : " " + version);
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage("Скачайте файл и установите его поверх нынешнего приложения — "
                + "вход и данные сохранятся.")
            .setPositiveButton("Скачать", (dialog, which) -> {
                // The published link is opened by whatever app handles ACTION_VIEW for it; this
                // class neither downloads nor installs anything itself.
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(open);
            })
            .setNegativeButton("Позже", null)
            .show();
    }
}
