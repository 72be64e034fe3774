package com.tellevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.service.ClipboardMonitor;

/**
 * The launcher screen and the target of the study alarm's notification. It starts the clipboard
 * dictionary service, which nothing else starts.
 */
public class learningProgress extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setText(R.string.learningProgress);
        setContentView(text);

        Intent monitor = new Intent(this, ClipboardMonitor.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(monitor);
        } else {
            startService(monitor);
        }
    }
}
