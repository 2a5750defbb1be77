/*
 * Capacitor plugin that moves files between the loaded web page and the device. The three inbox
 * methods pass through forInbox, which checks the WebView page origin on the UI thread and then
 * runs IncomingFiles work through IncomingFiles.execute. shareText sends text or a web link to the
 * system share sheet. exportFile validates a storage link and downloads it on a worker thread into
 * its own UUID folder under the cache. present then either opens a save-as picker, whose result
 * saveResult copies to, or shares the file through a FileProvider URI. The exporting flag allows
 * one export at a time, and finish is the only place that clears it.
 */
package ru.ralvafen.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "WorkshopFileTransfer")
public class WorkshopFileTransfer extends Plugin {
    /**
     * 100 MiB, 104,857,600 bytes; checked against the declared Content-Length and against the
     * running total in copy, for both downloads and saves.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;
    /**
     * Export folders older than 24 hours by lastModified are purged at the start of each prepare,
     * which is the only cleanup for files left behind for share targets.
     */
    private static final long SHARE_TTL_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * Set in exportFile and cleared only by finish, so every export path has to end in finish or
     * later exports keep getting EXPORT_BUSY.
     */
    private boolean exporting;

    /**
     * Lists files received from the phone and queued for import.
     */
    @PluginMethod
    public void listImports(PluginCall call) {
        forInbox(call, () -> call.resolve(new JSObject().put(
            "files",
            IncomingFiles.list(getContext())
        )));
    }

    @PluginMethod
    public void readImport(PluginCall call) {
        forInbox(call, () -> {
            // The offset arrives as a string and defaults to -1; a non-numeric value throws
            // NumberFormatException, which forInbox turns into an IMPORT_UNAVAILABLE rejection.
            long offset = Long.parseLong(call.getString("offset", "-1"));
            byte[] content = IncomingFiles.read(
                getContext(),
                call.getString("id"),
                offset
            );
            // NO_WRAP keeps the Base64 text on a single line with no inserted newlines.
            call.resolve(new JSObject().put(
                "data",
                Base64.encodeToString(content, Base64.NO_WRAP)
            ));
        });
    }

    @PluginMethod
    public void discardImport(PluginCall call) {
        forInbox(call, () -> {
            IncomingFiles.discard(getContext(), call.getString("id"));
            call.resolve();
        });
    }

    private void forInbox(PluginCall call, InboxOperation operation) {
        getActivity().runOnUiThread(() -> {
            // String.valueOf turns a null page URL into "null", which has no https scheme and is
            // rejected.
            Uri page = Uri.parse(String.valueOf(bridge.getWebView().getUrl()));
            // Only the main work host is accepted here, not the demo host, and any explicit port
            // fails, even 443, because getPort must report the default -1.
            if (!"https".equals(page.getScheme()) ||
                    !"erp.vendor.example".equals(page.getHost()) ||
                    page.getPort() != -1) {
                call.reject(
                    "Файлы доступны в рабочем приложении",
                    "IMPORT_UNAVAILABLE"
                );
                return;
            }
            // The operation runs off the UI thread; IOException and RuntimeException from it
            // become an IMPORT_UNAVAILABLE rejection instead of escaping the worker.
            IncomingFiles.execute(() -> {
                try {
                    operation.run();
                } catch (IOException | RuntimeException error) {
                    call.reject(
                        "Файл с телефона недоступен",
                        "IMPORT_UNAVAILABLE"
                    );
                }
            });
        });
    }

    // Отправляет текст или ссылку через системное меню «Поделиться».
    @PluginMethod
    public void shareText(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Same origin rule as forInbox: https, the main work host, default port.
            Uri page = Uri.parse(String.valueOf(bridge.getWebView().getUrl()));
            if (!"https".equals(page.getScheme())
                || !"erp.vendor.example".equals(page.getHost())
                || page.getPort() != -1) {
                call.reject(
                    "Отправка доступна в рабочем приложении",
                    "SHARE_UNAVAILABLE"
                );
                return;
            }
            // Ссылка, если передана, заменяет текст и должна быть web-адресом.
            String text = call.getString("text", "");
            String link = call.getString("url", "");
            if (!link.isEmpty()) {
                Uri parsed = Uri.parse(link);
                String scheme = parsed.getScheme();
                if (parsed.getHost() == null
                        || (!"https".equals(scheme) && !"http".equals(scheme))) {
                    call.reject(
                        "Выберите ссылку HTTP или HTTPS",
                        "SHARE_UNAVAILABLE"
                    );
                    return;
                }
                text = link;
            }
            // Checked after any link substitution; whitespace-only text fails, and the limit of
            // 262,144 counts UTF-16 chars, not bytes.
            if (text.trim().isEmpty() || text.length() > 262_144) {
                call.reject(
                    "Нет текста для отправки или он слишком длинный",
                    "SHARE_UNAVAILABLE"
                );
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
                getActivity().startActivity(
                    Intent.createChooser(intent, "Поделиться")
                );
                // Resolves as soon as the chooser is started, whether or not the user then picks a
                // target.
                call.resolve();
            } catch (RuntimeException e) {
                call.reject(
                    "Не удалось открыть меню «Поделиться»",
                    "SHARE_UNAVAILABLE"
                );
            }
        });
    }

    @PluginMethod
    public void exportFile(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Uri source = Uri.parse(call.getString("url", ""));
            Uri currentPage = Uri.parse(String.valueOf(bridge.getWebView().getUrl()));
            String mode = call.getString("mode", "");
            // Validation comes before the busy check, so a bad request is rejected without
            // touching exporting.
            if (!allowed(source, currentPage) ||
                    (!"save".equals(mode) && !"share".equals(mode))) {
                call.reject("Ссылка на файл недействительна", "FILE_UNAVAILABLE");
                return;
            }
            // The check and the set both run inside this UI-thread block, so two calls cannot both
            // pass it.
            if (exporting) {
                call.reject("Предыдущая операция ещё выполняется", "EXPORT_BUSY");
                return;
            }
            exporting = true;
            // The download runs on a named worker thread to keep network I/O off the UI thread.
            new Thread(
                () -> prepare(call, source, mode),
                "workshop-file-transfer"
            ).start();
        });
    }

    /**
     * Both URLs must be https on default ports, with the file on one of the two permitted hosts
     * and on the same host as the page. It also needs no user info, the exact path
     * /api/storage/file and a non-empty token. Example: a page on the demo host may export only
     * from the demo host.
     */
    private static boolean allowed(Uri source, Uri page) {
        String host = source.getHost();
        return "https".equals(source.getScheme()) &&
            "https".equals(page.getScheme()) &&
            (
                "erp.vendor.example".equals(host) ||
                "demo.vendor.example".equals(host)
            ) &&
            host.equals(page.getHost()) &&
            source.getPort() == -1 &&
            page.getPort() == -1 &&
            source.getUserInfo() == null &&
            "/api/storage/file".equals(source.getEncodedPath()) &&
            source.getQueryParameter("token") != null &&
            !source.getQueryParameter("token").isEmpty();
    }

    private File cacheDirectory() {
        return new File(getContext().getCacheDir(), "workshop-file-export");
    }

    private void prepare(PluginCall call, Uri source, String mode) {
        File cacheRoot = cacheDirectory();
        // listFiles returns null when the cache folder does not exist yet, for example on the
        // first export.
        File[] existing = cacheRoot.listFiles();
        if (existing != null) {
            long freshLimit = System.currentTimeMillis() - SHARE_TTL_MS;
            for (File candidate : existing) {
                if (candidate.lastModified() < freshLimit) removeExport(candidate);
            }
        }
        // A fresh UUID folder per export keeps concurrent leftovers apart and gives saveResult a
        // name it can check against a strict pattern.
        File exportDirectory = new File(cacheRoot, UUID.randomUUID().toString());
        File exportFile = new File(exportDirectory, safeName(call.getString("fileName", "Файл")));
        try {
            // mkdirs also creates the shared cache folder when it is missing.
            if (!exportDirectory.mkdirs()) {
                throw new IOException("Не удалось создать временную папку");
            }
            String contentType = download(source, exportFile);
            getActivity().runOnUiThread(
                () -> present(call, mode, exportFile, contentType)
            );
        } catch (IOException | RuntimeException error) {
            // Any failure removes the whole export folder and finishes on the UI thread, which
            // also clears exporting.
            removeExport(exportDirectory);
            getActivity().runOnUiThread(() -> finish(call, "FILE_UNAVAILABLE"));
        }
    }

    private static String download(Uri source, File target) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(source.toString()).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check and the bytes can
            // only come from the validated URL; a reply without Content-Disposition is refused
            // too.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Asking for identity encoding keeps the declared length equal to the body bytes,
            // which the completeness check below compares.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getHeaderField("Content-Disposition") == null) {
                throw new IOException("Сервер не выдал файл");
            }
            // -1 means unknown; then only the running limit inside copy applies.
            long declared = connection.getContentLengthLong();
            if (declared > MAX_BYTES) throw new IOException("Файл слишком большой");
            try (
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(target)
            ) {
                long copied = copy(input, output);
                if (declared >= 0 && declared != copied) {
                    throw new IOException("Файл получен не полностью");
                }
            }
            String contentType = connection.getContentType();
            // Example: "application/pdf; charset=binary" becomes "application/pdf"; a missing
            // header becomes application/octet-stream.
            return contentType == null
                ? "application/octet-stream"
                : contentType.split(";", 2)[0].trim();
        } finally {
            connection.disconnect();
        }
    }

    private void present(
        PluginCall call,
        String mode,
        File exportFile,
        String contentType
    ) {
        try {
            if ("save".equals(mode)) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(contentType)
                    .putExtra(Intent.EXTRA_TITLE, exportFile.getName());
                // Stores the UUID folder name in the call data, so saveResult can find the
                // downloaded file after the picker returns.
                call.getData().put("exportFolder", exportFile.getParentFile().getName());
                startActivityForResult(call, intent, "saveResult");
                return;
            }
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                exportFile
            );
            Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(contentType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(
                getContext().getContentResolver(),
                exportFile.getName(),
                uri
            ));
            getActivity().startActivity(
                Intent.createChooser(intent, "Поделиться файлом")
            );
            // Share finishes right after the chooser opens; the file stays in the cache for the
            // receiving app until a later purge.
            finish(call, null);
        } catch (RuntimeException error) {
            // Failures such as FileProvider refusing the path remove the export and reject with
            // EXPORT_FAILED.
            removeExport(exportFile.getParentFile());
            finish(call, "EXPORT_FAILED");
        }
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        // Returns without finishing when Capacitor supplies no call.
        if (call == null) return;
        String folderName = call.getString("exportFolder", "");
        // A UUID is 36 characters of lowercase hex digits and hyphens, so this pattern rules out
        // separators and ".." before the name joins a path.
        if (!folderName.matches("[0-9a-f-]{36}")) {
            finish(call, "EXPORT_FAILED");
            return;
        }
        File exportDirectory = new File(cacheDirectory(), folderName);
        // Cancelling the picker or getting no URI removes the export and resolves without error.
        Uri destination = result.getResultCode() == Activity.RESULT_OK && result.getData() != null
            ? result.getData().getData()
            : null;
        if (destination == null) {
            removeExport(exportDirectory);
            finish(call, null);
            return;
        }
        new Thread(() -> {
            String error = null;
            // The same fileName run through safeName again yields the name prepare used, and "wt"
            // truncates any existing content at the chosen destination.
            try (
                FileInputStream input = new FileInputStream(new File(exportDirectory, safeName(call.getString("fileName", "Файл"))));
                OutputStream output = getContext().getContentResolver()
                    .openOutputStream(destination, "wt")
            ) {
                if (output == null) throw new IOException("Папка недоступна");
                copy(input, output);
            } catch (IOException | RuntimeException copyError) {
                error = "EXPORT_FAILED";
            } finally {
                // The export folder is deleted whether or not the copy succeeded.
                removeExport(exportDirectory);
            }
            // Copied into a local variable that is never reassigned, so the UI-thread lambda can
            // capture it.
            String errorCode = error;
            getActivity().runOnUiThread(() -> finish(call, errorCode));
        }, "workshop-file-save").start();
    }

    /**
     * Reads 64 KiB chunks and checks the running total before each write, so no more than
     * MAX_BYTES are ever written. The size error can still leave a partial output behind.
     */
    static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > MAX_BYTES) throw new IOException("Файл слишком большой");
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Deletes only the direct children and then the folder itself, which is enough because an
     * export folder holds a single file.
     */
    static void removeExport(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) child.delete();
        }
        directory.delete();
    }

    /**
     * Replaces slashes, backslashes, colons and control characters with underscores and trims the
     * result; an empty name, "." or ".." becomes "Файл". Names over 240 UTF-8 bytes are shortened
     * while an extension of up to 16 chars, dot included, is kept. Example: a 300-byte
     * "report….pdf" keeps ".pdf" while its base loses code points until the whole name fits 240
     * bytes.
     */
    static String safeName(String value) {
        String name = value.replaceAll("[/\\\\:\\p{Cntrl}]", "_").trim();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) name = "Файл";
        int maxBytes = 240;
        if (name.getBytes(StandardCharsets.UTF_8).length <= maxBytes)
            return name;
        int extensionAt = name.lastIndexOf('.');
        // extensionAt > 0 means a name that starts with its only dot, such as ".profile", is
        // treated as having no extension.
        String extension = extensionAt > 0 && name.length() - extensionAt <= 16
            ? name.substring(extensionAt)
            : "";
        String base = extension.isEmpty() ? name : name.substring(0, extensionAt);
        while (
            (base + extension)
                .getBytes(StandardCharsets.UTF_8)
                .length > maxBytes
        ) {
            // offsetByCodePoints removes one whole code point per step, so a surrogate pair is
            // never split.
            base = base.substring(
                0,
                base.offsetByCodePoints(base.length(), -1)
            );
        }
        return base + extension;
    }

    /**
     * Lets the inbox lambdas throw IOException, which Runnable does not allow.
     */
    private interface InboxOperation {
        void run() throws IOException;
    }

    /**
     * The single exit for export calls: it always clears exporting, resolves when errorCode is
     * null and otherwise rejects with that code.
     */
    private void finish(PluginCall call, String errorCode) {
        exporting = false;
        if (errorCode == null) {
            call.resolve();
        } else {
            call.reject("Операция с файлом не выполнена", errorCode);
        }
    }
}
