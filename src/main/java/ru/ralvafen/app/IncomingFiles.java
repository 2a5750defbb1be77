package ru.ralvafen.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Входящие файлы: то, чем с приложением поделились другие приложения, ждёт здесь, пока
 * страница не заберёт или не отбросит его.
 *
 * <p>Каждый файл лежит в своей папке под files/, имя папки — случайный UUID, он же id файла.
 * Вся работа с очередью идёт по порядку в одном фоновом потоке.
 */
final class IncomingFiles {

    /** 512 KiB: больше за один вызов read не отдаёт. */
    private static final int CHUNK_BYTES = 512 * 1024;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private IncomingFiles() {
    }

    static void execute(Runnable work) {
        WORKER.execute(work);
    }

    /** Ставит в очередь файлы из ACTION_SEND и ACTION_SEND_MULTIPLE; другие намерения пропускает. */
    static void receive(Context context, Intent intent) {
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) streams.add(stream);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) streams.addAll(list);
        }
        for (Uri stream : streams) {
            File folder = new File(inbox(context), UUID.randomUUID().toString());
            try (InputStream input = context.getContentResolver().openInputStream(stream)) {
                if (input == null || !folder.mkdirs()) throw new IOException("Файл недоступен");
                File target = new File(folder, WorkshopFileTransfer.safeName(displayName(context, stream)));
                try (OutputStream output = new FileOutputStream(target)) {
                    WorkshopFileTransfer.copy(input, output);
                }
            } catch (IOException | RuntimeException error) {
                // Недокачанный файл не остаётся в очереди.
                WorkshopFileTransfer.removeExport(folder);
            }
        }
    }

    /** Файлы очереди, старые первыми: id, name и size в байтах. */
    static JSArray list(Context context) {
        File[] folders = inbox(context).listFiles();
        JSArray files = new JSArray();
        if (folders == null) return files;
        Arrays.sort(folders, Comparator.comparingLong(File::lastModified));
        for (File folder : folders) {
            File[] content = folder.listFiles();
            if (content == null || content.length != 1) continue;
            files.put(new JSObject()
                .put("id", folder.getName())
                .put("name", content[0].getName())
                .put("size", content[0].length()));
        }
        return files;
    }

    /** Байты файла с offset, не больше CHUNK_BYTES; на конце файла и за ним — пусто. */
    static byte[] read(Context context, String id, long offset) throws IOException {
        if (offset < 0) throw new IOException("Неверное смещение");
        try (RandomAccessFile file = new RandomAccessFile(find(context, id), "r")) {
            byte[] content = new byte[(int) Math.min(CHUNK_BYTES, Math.max(0, file.length() - offset))];
            file.seek(offset);
            file.readFully(content);
            return content;
        }
    }

    static void discard(Context context, String id) throws IOException {
        WorkshopFileTransfer.removeExport(find(context, id).getParentFile());
    }

    private static File find(Context context, String id) throws IOException {
        // Как в saveResult: только имя вида UUID, без разделителей и "..".
        File[] content = id != null && id.matches("[0-9a-f-]{36}")
            ? new File(inbox(context), id).listFiles()
            : null;
        if (content == null || content.length != 1) throw new IOException("Файла нет в очереди");
        return content[0];
    }

    private static File inbox(Context context) {
        return new File(context.getFilesDir(), "workshop-file-import");
    }

    /** OpenableColumns.DISPLAY_NAME отправителя, иначе последний сегмент пути. */
    private static String displayName(Context context, Uri stream) {
        try (Cursor cursor = context.getContentResolver().query(
            stream, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null
        )) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        String segment = stream.getLastPathSegment();
        return segment == null ? "" : segment;
    }
}
