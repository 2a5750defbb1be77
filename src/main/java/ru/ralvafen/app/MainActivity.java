package ru.ralvafen.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Показывает рабочее веб-приложение и отдаёт ему WorkshopFileTransfer.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WorkshopFileTransfer.class);
        super.onCreate(savedInstanceState);
        UpdateCheck.run(this);
    }

    /** Файлы, которыми поделились с приложением, встают в очередь на импорт. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IncomingFiles.execute(() -> IncomingFiles.receive(getApplicationContext(), intent));
    }
}
