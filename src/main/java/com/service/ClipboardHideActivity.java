/*
 * Stops the clipboard monitor service, shows a short centred toast confirming it stopped, then
 * closes itself without showing any screen.
 */
package com.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.tellevio.R;

public class ClipboardHideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClipboardMonitor.stopMonitor();

        Toast toast = Toast.makeText(getApplicationContext(), R.string.stop_dict_service, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

        // Finishing at once leaves nothing on screen after a notification tap.
        finish();
    }
}
